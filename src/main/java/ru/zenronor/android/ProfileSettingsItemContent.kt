/*
 * Draws the profile header inside a lazy list item: the user's avatar, name and @username, a
 * divider, and a clickable "Аватар профиля" entry. Data comes from session and from the editor
 * state. The only write is to the shared avatars flag, which the entry sets to true on click.
 * Because editor is a Compose State, a change to busy recomposes the item and toggles whether it
 * is clickable.
 */
package ru.zenronor.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.Image
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.lazy.LazyItemScope

/**
 * The avatars flag is owned by the caller, and this class only ever sets it to true.
 */
internal class ProfileSettingsItemContent(
    private val avatars: MutableState<Boolean>,
    private val session: Session,
    private val editor: State<ProfileEditorState>,
) {
    /**
     * As a member extension on LazyItemScope, this can only be called where such a receiver is in
     * scope, for example inside a lazy list item block.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        SettingsSection {
            Row(Modifier.fillMaxWidth().padding(18.dp), horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
                UserAvatar(session.user, session, 64.dp)
                // weight(1f) gives the text the width left after the 64dp avatar and the 16dp gap,
                // so a long name wraps to two lines and then ellipsizes.
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(session.user.name, style = MaterialTheme.typography.titleLarge, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    Text("@${session.user.username}", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            // The 18dp start inset lines the divider up with the header row's padding.
            HorizontalDivider(Modifier.padding(start = 18.dp), thickness = 0.5.dp, color = MaterialTheme.colorScheme.outlineVariant)
            ListItem(
                headlineContent = { Text("Аватар профиля") },
                leadingContent = { Icon(Icons.Default.Image, null) },
                trailingContent = { Icon(Icons.Default.ArrowForward, null) },
                modifier = Modifier.clickable(enabled = !editor.value.busy) { avatars.value = true },
            )
        }
    }
}
