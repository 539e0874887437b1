/*
 * Shows the voice recording button only while a recording is running, or when nothing else could
 * be sent for this peer. Sending state and canStartVoiceRecording decide whether the button is
 * enabled.
 */
package ru.zenronor.android

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Voice button, shown while recording or when there is nothing else to send. */
internal class ChatVoiceButtonSlot(
    private val state: AppState,
    private val composingText: String,
    private val peer: String,
    private val repo: AppRepository,
    private val handsFree: MutableState<Boolean>,
    private val microphone: (() -> Unit) -> Unit,
    private val editing: MutableState<Message?>,
    private val images: MutableState<List<Uri>>,
    private val reply: MutableState<Message?>,
) {
    @Composable
    operator fun invoke() {
        // && binds tighter than ||, so while recording the button always shows. Otherwise all four
        // checks must pass; blank text with no edit and no images still hides it if
        // state.voicePeer equals this peer.
        if (state.recording || composingText.isBlank() && editing.value == null && images.value.isEmpty() && state.voicePeer != peer) {
            // reply is 0L when there is no reply. Changes to hands-free mode flow back into
            // handsFree through setLocked.
            VoiceGestureButton(
                repo = repo,
                peer = peer,
                reply = reply.value?.id ?: 0L,
                enabled = !state.sending.contains(peer) && canStartVoiceRecording(state),
                recording = state.recording,
                locked = handsFree.value,
                setLocked = { handsFree.value = it },
                request = microphone,
            )
        }
    }
}
