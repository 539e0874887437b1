/*
 * Renders the inside of a row-based button as an icon, an 8 dp gap and a text label, all switched
 * together by the snapshot's playing flag.
 */
package ru.zenronor.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun RowScope.PlayPauseButtonContent(
    snapshot: WatchSnapshot,
) {
    // The pause icon shows while playing and the play arrow otherwise; the null description keeps
    // screen readers off the icon, so the label alone names the action.
    Icon(if (snapshot.playing) Icons.Default.Pause else Icons.Default.PlayArrow, contentDescription = null)
    Spacer(Modifier.width(8.dp))
    // The label uses the same playing check as the icon, so the two always agree.
    Text(
        if (snapshot.playing) {
            "\u041f\u0430\u0443\u0437\u0430 \u0434\u043b\u044f \u0432\u0441\u0435\u0445"
        } else {
            "\u0412\u043e\u0441\u043f\u0440\u043e\u0438\u0437\u0432\u0435\u0441\u0442\u0438 \u0434\u043b\u044f \u0432\u0441\u0435\u0445"
        },
    )
}
