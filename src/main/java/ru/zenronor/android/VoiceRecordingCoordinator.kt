/*
 * Drives one voice message from microphone capture to sending, keeping the recorder, temporary
 * file and monitor job here while publishing progress through update into AppState. recordVoice
 * starts an AAC recorder in the cache directory and a 250 ms polling loop that stops on a blocked
 * microphone and flags sustained silence. A successful stop moves the file into state as
 * voiceFile, which discardVoice or sendVoice later take. Callbacks and the loop act only while
 * generation() matches its value at start and the recorder is the same instance.
 */
package ru.zenronor.android

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import androidx.core.content.ContextCompat
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class VoiceRecordingCoordinator(
    private val context: Context,
    parent: CoroutineScope,
    private val state: StateFlow<AppState>,
    private val update: ((AppState) -> AppState) -> Unit,
    private val generation: () -> Int,
    private val error: (String) -> Unit,
    private val submit: (String, List<Uri>, Long) -> Unit
) {
    private val operations = SessionOperationOwner(parent)
    private var recorder: MediaRecorder? = null
    /**
     * Owns the file only while recording; a successful stop hands it to state as voiceFile and
     * clears this field.
     */
    private var recordingFile: File? = null
    private var monitor: Job? = null
    /**
     * Peer and reply target are captured when capture starts, so the saved file goes to that peer
     * even if the selection changes.
     */
    private var recordingPeer = ""
    private var recordingReplyTo = 0L

    private val micGranted: Boolean
        get() = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED

    fun reset() {
        operations.reset()
        releaseRecorder()
        recordingFile?.delete()
        recordingFile = null
        state.value.voiceFile?.delete()
        recordingPeer = ""
    }

    /**
     * Refuses without the microphone permission, when canStartVoiceRecording rejects the state, or
     * while an unsent recording exists, so at most one voice file is pending.
     */
    fun recordVoice(peer: String, replyTo: Long = 0L) {
        if (!micGranted) {
            error("Разрешите доступ к микрофону")
            return
        }
        if (!canStartVoiceRecording(state.value)) return
        if (state.value.voiceFile != null) {
            error("Сначала отправьте или удалите предыдущую запись")
            return
        }
        try {
            val file = File(context.cacheDir, "voice-${System.currentTimeMillis()}.m4a")
            check(file.createNewFile())
            recordingFile = file
            val next = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                MediaRecorder(context)
            } else {
                @Suppress("DEPRECATION")
                MediaRecorder()
            }
            recorder = next
            // Snapshot of the generation; callbacks compare against it to ignore events from a
            // superseded session.
            val expected = generation()
            val scope = operations.scope
            next.setAudioSource(MediaRecorder.AudioSource.MIC)
            next.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            next.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            next.setAudioEncodingBitRate(64000)
            next.setAudioSamplingRate(48000)
            next.setOutputFile(file.absolutePath)
            // 5 * 60 * 1000 = 300000 ms, five minutes, after which the info listener stops the
            // recording normally.
            next.setMaxDuration(5 * 60 * 1000)
            next.setOnInfoListener { _, what, _ ->
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                    scope.launch {
                        if (generation() == expected && recorder === next) stopRecording()
                    }
                }
            }
            next.setOnErrorListener { _, _, _ ->
                scope.launch {
                    if (generation() == expected && recorder === next) stopRecording(true)
                }
            }
            next.prepare()
            next.start()
            recordingPeer = peer
            recordingReplyTo = replyTo
            update { it.copy(recording = true, voiceWarning = "") }
            monitor = scope.launch {
                val signal = VoiceSignal()
                val manager = context.getSystemService(AudioManager::class.java)
                delay(250)
                // Ticks every 250 ms until the recorder is replaced or released or the generation
                // moves on; a blocked microphone ends the recording as interrupted.
                while (recorder === next && generation() == expected) {
                    if (next.isBlocked(manager)) {
                        stopRecording(true)
                        return@launch
                    }
                    // A throwing maxAmplitude yields null, which VoiceSignal treats as sound
                    // rather than silence.
                    val silent = signal.silent(
                        SystemClock.elapsedRealtime(),
                        runCatching { next.maxAmplitude }.getOrNull()
                    )
                    val warning = if (silent) "Нет звука с микрофона" else ""
                    if (warning != state.value.voiceWarning) {
                        update { it.copy(voiceWarning = warning) }
                    }
                    delay(250)
                }
            }
        } catch (e: Exception) {
            // Undoes a partial start by releasing any recorder and deleting the created file
            // before reporting.
            releaseRecorder()
            recordingFile?.delete()
            recordingFile = null
            error("Не удалось начать запись")
        }
    }

    // Blocked when the permission is gone, the microphone is muted or the system silences this client.
    private fun MediaRecorder.isBlocked(manager: AudioManager?): Boolean = runCatching {
        !micGranted ||
            manager?.isMicrophoneMute == true ||
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && activeRecordingConfiguration?.isClientSilenced == true
    }.getOrDefault(false)

    /**
     * Cancels the monitor and detaches listeners before stopping, so no late callback reaches a
     * released recorder; returns whether stop() succeeded, which fails when no usable audio was
     * captured.
     */
    private fun releaseRecorder(): Boolean {
        monitor?.cancel()
        monitor = null
        val current = recorder ?: return false
        recorder = null
        current.setOnInfoListener(null)
        current.setOnErrorListener(null)
        val stopped = runCatching { current.stop() }.isSuccess
        current.release()
        return stopped
    }

    fun stopRecording(interrupted: Boolean = false) {
        if (recorder == null) return
        val file = recordingFile
        recordingFile = null
        // The file is kept only if stop succeeded and something was written; otherwise it is
        // deleted and an error is reported.
        if (releaseRecorder() && file != null && file.length() > 0L) {
            val warning = when {
                interrupted -> "Запись прервалась. Проверьте звук перед отправкой."
                // A silence warning still showing at stop means the recording ends in silence.
                state.value.voiceWarning.isNotEmpty() -> "В конце тишина. Проверьте запись."
                else -> ""
            }
            update { it.copy(recording = false, voiceWarning = warning, voiceFile = file, voicePeer = recordingPeer) }
        } else {
            file?.delete()
            update { it.copy(recording = false, voiceWarning = "") }
            error("Запись не сохранилась. Попробуйте ещё раз.")
        }
    }

    fun cancelVoice() {
        if (recorder == null) return
        releaseRecorder()
        recordingFile?.delete()
        recordingFile = null
        update { it.copy(recording = false, voiceWarning = "") }
    }

    /**
     * Acts only on a live recording whose peer is still selected, passing the current block state
     * as interrupted.
     */
    fun finishAndSend() {
        val current = recorder ?: return
        if (state.value.selectedPeer != recordingPeer) return
        stopRecording(current.isBlocked(context.getSystemService(AudioManager::class.java)))
        // Sends automatically only with no warning, a saved file, no call and no transfer;
        // otherwise the file stays in state for review.
        val ready = state.value
        if (
            ready.voiceWarning.isBlank() &&
            ready.voiceFile != null &&
            ready.call == null &&
            !ready.transferring
        ) sendVoice()
    }

    fun discardVoice() {
        state.value.voiceFile?.delete()
        update { it.copy(voiceFile = null, voiceWarning = "", voicePeer = "") }
    }

    /**
     * Attaches the reply target from the latest start; nothing is sent if no peer was recorded.
     */
    fun sendVoice() {
        val file = state.value.voiceFile ?: return
        val peer = state.value.voicePeer
        if (peer.isNotEmpty()) submit(peer, listOf(Uri.fromFile(file)), recordingReplyTo)
    }
}
