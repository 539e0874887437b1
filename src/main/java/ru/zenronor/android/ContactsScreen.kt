/*
 * The contacts page: a top bar with the way back and the add-friend action, a search field, then
 * the incoming friend requests (directoryInvitations without the group invitations, which the chat
 * list shows), the requests this user sent, and the friends sorted by contactDirectoryPeople, each
 * with its presence from the socket's status map. Tapping a friend opens the chat with them. The
 * search text is owned by the caller, so it survives leaving the page.
 */
package ru.zenronor.android

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ContactsScreen(
    state: AppState,
    repository: AppRepository,
    query: String,
    onQueryChange: (String) -> Unit,
    onBack: () -> Unit,
    onAddFriend: () -> Unit,
) {
    BackHandler(onBack = onBack)
    val friends = contactDirectoryPeople(state.contacts, query)
    val sent = state.contacts.filter { it.status == "outgoing" }
    Column(Modifier.fillMaxSize()) {
        TopAppBar(
            title = { Text("Контакты") },
            navigationIcon = {
                IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад к чатам") }
            },
            actions = {
                IconButton(onClick = onAddFriend) { Icon(Icons.Default.PersonAdd, "Добавить друга") }
            },
        )
        OutlinedTextField(
            value = query,
            onValueChange = onQueryChange,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
            placeholder = { Text("Поиск по друзьям") },
            leadingIcon = { Icon(Icons.Default.Search, null) },
            singleLine = true,
        )
        LazyColumn(Modifier.fillMaxSize()) {
            directoryInvitations(state, repository, includeGroups = false)
            items(sent, key = { "sent-${it.id}" }) { contact ->
                ListItem(
                    headlineContent = { Text(contact.name) },
                    supportingContent = { Text("Запрос отправлен") },
                    leadingContent = { UserAvatar(contact.user, state.session) },
                )
            }
            items(friends, key = { "friend-${it.id}" }) { contact ->
                val presence = visibleDirectoryPresence(state.statuses[contact.id])
                ListItem(
                    headlineContent = { Text(contact.name) },
                    supportingContent = {
                        Text(
                            presence.title,
                            color = when (presence) {
                                DirectoryPresence.ONLINE -> MaterialTheme.colorScheme.primary
                                DirectoryPresence.DND -> MaterialTheme.colorScheme.error
                                DirectoryPresence.OFFLINE -> Color.Unspecified
                            },
                        )
                    },
                    leadingContent = { UserAvatar(contact.user, state.session) },
                    modifier = Modifier.clickable { repository.openChat(contact.id) },
                )
            }
            // Only the friend list is narrowed by the search, so the empty text names which case
            // applies.
            if (friends.isEmpty()) {
                item {
                    Text(
                        if (query.isBlank()) "Пока нет друзей. Добавьте друга по логину." else "Никого не нашли",
                        Modifier.padding(24.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }
}
