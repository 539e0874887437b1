/*
 * Key handler that turns a plain Enter press into submitting staged images when no message is
 * being edited.
 */
package ru.zenronor.android

import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class ChatKeyHandler(
    private val submitMessage: () -> Unit,
    private val images: MutableState<List<Uri>>,
    private val editing: MutableState<Message?>,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Enter without Shift sends staged images; the event is consumed on key up and repeats too
        if (images.value.isEmpty() ||
            editing.value != null ||
            event.key != Key.Enter ||
            event.isShiftPressed
        ) {
            // Leaves the event unconsumed so other handlers still receive it when there are no
            // images, an edit is active, the key is not Enter, or Shift is held.
            return false
        }
        // Only the first key-down submits, so holding Enter or releasing it never sends a second
        // time.
        if (event.type == KeyEventType.KeyDown && event.nativeKeyEvent.repeatCount == 0) {
            submitMessage()
        }
        return true
    }
}
