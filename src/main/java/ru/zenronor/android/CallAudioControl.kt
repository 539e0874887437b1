/*
 * Renders a 48 dp toggle button for a call audio setting and builds its accessibility text with a
 * pure helper, so screen readers hear the label, the current on or off state and what the next tap
 * will do.
 */
package ru.zenronor.android

import androidx.compose.foundation.layout.size
import androidx.compose.material3.FilledTonalIconToggleButton
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp

fun audioControlPresentation(label: String, on: Boolean): AudioControlPresentation {
    val state = if (on) "Включён" else "Выключен"
    // The action names the opposite of the current state and lowercases the label; for example
    // label Микрофон with on true gives Выключить микрофон.
    val action = (if (on) "Выключить " else "Включить ") + label.lowercase()
    return AudioControlPresentation(label = label, checked = on, state = state, action = action)
}

@Composable
fun CallAudioControl(
    label: String,
    checked: Boolean,
    icon: ImageVector,
    toggle: () -> Unit
) {
    val presentation = audioControlPresentation(label, checked)
    FilledTonalIconToggleButton(
        checked = checked,
        onCheckedChange = { toggle() },
        modifier = Modifier
            .size(48.dp)
            .semantics {
                contentDescription = presentation.label
                stateDescription = presentation.state
                // The custom click action calls the same toggle as onCheckedChange and returns
                // true to report the action as handled.
                onClick(label = presentation.action) {
                    toggle()
                    true
                }
            }
    ) {
        Icon(imageVector = icon, contentDescription = null)
    }
}
