/*
 * Drives playback of one audio attachment and exposes loading, playing and error flags through a
 * read-only state flow. The first toggle launches a coroutine that loads the file, creates a
 * player and prepares it. Later toggles pause or resume that player. A revision counter stamps
 * each attempt so that callbacks from a superseded attempt are ignored. Failures release the
 * player and request a fresh load next time.
 */
package ru.zenronor.android

import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Manages the lifecycle and state of attachment audio playback.
 *
 * @param scope Coroutine scope for playback operations.
 * @param playbackAllowed Whether playback may currently start or continue.
 * @param load Provides the audio file; the flag asks for a fresh load after a failure.
 * @param create Creates a new player instance.
 */
internal class AttachmentAudioController(
    private val scope: CoroutineScope,
    private val playbackAllowed: () -> Boolean,
    private val load: suspend (Boolean) -> File,
    private val create: () -> AttachmentAudioPlayer,
) {
    private val mutable = MutableStateFlow(AttachmentAudioState())

    val state: StateFlow<AttachmentAudioState> = mutable.asStateFlow()

    private var closed = false
    /**
     * Bumped by every new load, failure and interrupt; work whose captured version no longer
     * matches is dropped.
     */
    private var revision = 0L
    private var job: Job? = null
    private var player: AttachmentAudioPlayer? = null
    /**
     * Passed to load so the attempt after a failure asks for a fresh file; cleared once a player
     * starts.
     */
    private var reload = false

    /**
     * The field is cleared before releasing so no other path reaches a player being torn down.
     */
    private fun release() {
        val current = player
        player = null
        runCatching { current?.release() }
    }

    /**
     * Bumping revision retires the attempt, so a second error for the same version does nothing.
     */
    private fun failed(version: Long) {
        if (closed || version != revision) return
        revision++
        release()
        reload = true
        mutable.value = AttachmentAudioState(error = true)
    }

    fun timeline(): Pair<Int, Int> {
        val current = player ?: return 0 to 0
        // While loading the player may be unprepared, so the timeline reads as zero.
        if (state.value.loading) return 0 to 0
        return runCatching { current.position to current.duration }.getOrElse { 0 to 0 }
    }

    fun seek(millis: Int) {
        if (!playbackAllowed() || state.value.loading) return
        val current = player ?: return
        // For example, 9000 on a 5000 ms track seeks to 5000, and -10 seeks to 0.
        runCatching { current.seek(millis.coerceIn(0, current.duration)) }
    }

    fun toggle() {
        if (closed || !playbackAllowed() || state.value.loading) return
        val current = player
        if (current != null) {
            try {
                if (state.value.playing) current.pause() else current.start()
                mutable.value = state.value.copy(
                    playing = !state.value.playing,
                )
            } catch (_: Exception) {
                // A throwing pause or start counts as a failure of the current attempt.
                failed(revision)
            }
            return
        }
        val version = ++revision
        mutable.value = AttachmentAudioState(loading = true)
        job = scope.launch {
            try {
                val file = load(reload)
                // An interrupt or newer toggle during load makes this attempt stale, so it
                // installs no player.
                if (closed || version != revision || !playbackAllowed()) return@launch
                val prepared = create()
                // Stored before prepare so the callbacks' identity checks can tell whether this
                // player is still active.
                player = prepared
                prepared.prepare(
                    file = file,
                    onReady = {
                        if (!closed && version == revision && player === prepared) {
                            if (!playbackAllowed()) interrupt() else try {
                                prepared.start()
                                reload = false
                                mutable.value = AttachmentAudioState(playing = true)
                            } catch (_: Exception) {
                                failed(version)
                            }
                        }
                    },
                    onEnded = {
                        if (!closed && version == revision && player === prepared) {
                            mutable.value = AttachmentAudioState()
                        }
                    },
                    onError = {
                        if (player === prepared) failed(version)
                    },
                )
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                failed(version)
            } finally {
                // Runs when playback became disallowed after loading; clearing the loading flag
                // keeps the UI from staying in loading.
                if (!closed && version == revision && player == null) {
                    mutable.value = state.value.copy(loading = false)
                }
            }
        }
    }

    fun interrupt() {
        // Staling the revision first silences in-flight callbacks before cancelling and releasing.
        revision++
        job?.cancel()
        job = null
        release()
        mutable.value = AttachmentAudioState()
    }

    fun close() {
        // Set first so later toggles and callbacks see the controller as shut.
        closed = true
        interrupt()
    }
}
