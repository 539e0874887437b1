/*
 * Fills the attach slot of the chat input. While a voice message is being recorded, it shows a
 * cancel button that is always enabled. Otherwise it shows a file picker button, which is disabled
 * while a send to this peer is in progress or while a message is being edited.
 */
package ru.zenronor.android

import androidx.activity.compose.ManagedActivityResultLauncher
import android.net.Uri
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

/** Attach button, or the cancel button while a voice message is recorded. */
internal class ChatAttachButton(
    private val state: AppState,
    private val repo: AppRepository,
    private val picker: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    private val peer: String,
    private val editing: MutableState<Message?>,
) {
    @Composable
    operator fun invoke() {
        // The branch depends only on state.recording, so this slot switches to the cancel button
        // as soon as recording starts.
        if (state.recording) {
            // The bound reference calls repo.cancelVoice with no arguments.
            IconButton(onClick = repo::cancelVoice) {
                Icon(Icons.Default.Close, contentDescription = stringResource(R.string.cd_cancel_recording))
            }
        } else {
            // Accept any file type.
            IconButton(
                onClick = { picker.launch(arrayOf("*/*")) },
                enabled = !state.sending.contains(peer) && editing.value == null,
                colors = IconButtonDefaults.iconButtonColors(contentColor = MaterialTheme.colorScheme.primary),
            ) {
                // The primary colour is set through iconButtonColors, so the icon takes it in the
                // enabled state.
                Icon(Icons.Default.AttachFile, contentDescription = stringResource(R.string.cd_attach_file))
            }
        }
    }
}
