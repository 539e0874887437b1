/*
 * Button that hands repo.transferCall to the microphone function and changes its label while a
 * transfer is running.
 */
package ru.zenronor.android

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
fun TransferButton(
    microphone: (() -> Unit) -> Unit,
    repo: AppRepository,
    state: AppState
) {
        // The remembered click lambda is rebuilt only when microphone or repo changes, and the
        // button is enabled only when connected, not transferring and state.call is null.
        TextButton(remember(microphone, repo) { { microphone { repo.transferCall() } } }, enabled = state.connected && !state.transferring && state.call == null) {
            Text(if (state.transferring) "Переносим…" else "Переключиться")
        }
}
