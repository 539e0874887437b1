/*
 * Shows a tappable banner that calls onReturn to go back to an ongoing call, and switches layout
 * by keyboard visibility. While the IME is shown it is a compact single-line row with a fixed
 * label; otherwise it is a Material list item that adds the title as an ellipsized second line.
 */
package ru.zenronor.android

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable fun CallReturnBanner(title: String, onReturn: () -> Unit) {
    // The IME inset's bottom is above zero only while the soft keyboard takes up space, so this
    // check picks the layout.
    val imeVisible = WindowInsets.ime.getBottom(LocalDensity.current) > 0
    // Both layouts share this modifier, so the whole banner is one button target and screen
    // readers get a single merged node.
    val mod = Modifier.fillMaxWidth().clickable(role = Role.Button, onClick = onReturn).semantics(mergeDescendants = true) {
        // The spoken text includes the title, which the compact row never shows on screen.
        contentDescription = "Вернуться к звонку. $title"
    }
    // Compact single-line row while the keyboard is open
    if (imeVisible) Row(mod.background(MaterialTheme.colorScheme.surface).heightIn(min = 48.dp).padding(horizontal = 16.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Default.Call, null)
        // The weight gives the label all leftover width, which pushes the chevron to the end edge.
        Text("Вернуться к звонку", Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.labelLarge)
        Icon(Icons.Default.ChevronRight, null)
    }
    else ListItem(headlineContent = { Text("Вернуться к звонку") }, modifier = mod, supportingContent = { Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis) }, leadingContent = { Icon(Icons.Default.Call, null) })
}
