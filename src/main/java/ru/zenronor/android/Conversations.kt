/*
 * The conversation list, the app's home screen: friends and groups as chat rows, pinned chats
 * first, then the newest message, each with its preview, time and unread count. The search field
 * narrows the list by name, login or preview. Pins are kept in SharedPreferences under a key per
 * server and user, so each account has its own. Incoming friend requests and group invitations sit
 * above the chats. The rows follow AppState, so live events reorder and update them at once.
 */
package ru.zenronor.android

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material.icons.rounded.GroupAdd
import androidx.compose.material.icons.rounded.People
import androidx.compose.material.icons.rounded.PersonAdd
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.Badge
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun Conversations(
    state: AppState,
    repository: AppRepository,
    onSettings: () -> Unit,
    onAddFriend: () -> Unit,
    onCreateGroup: () -> Unit,
    onContacts: () -> Unit,
    query: String,
    onQueryChange: (String) -> Unit,
) {
    val session = state.session ?: return
    val context = LocalContext.current
    val storage = remember(context) { context.getSharedPreferences("conversations", Context.MODE_PRIVATE) }
    // Pins are read once per account key; a toggle writes both this state and the storage.
    val owner = conversationPinsKey(session.server, session.user.id)
    val pins = remember(owner) { mutableStateOf(storage.getStringSet(owner, null).orEmpty().toSet()) }
    val targets = conversationTargets(state.contacts, state.groups, state.summaries, query, pins.value, histories = state.histories)
    Column(Modifier.fillMaxSize()) {
        TopAppBar(
            title = { Text("Чаты") },
            actions = {
                IconButton(onContacts) { Icon(Icons.Rounded.People, "Контакты") }
                IconButton(onAddFriend) { Icon(Icons.Rounded.PersonAdd, "Добавить друга") }
                IconButton(onCreateGroup) { Icon(Icons.Rounded.GroupAdd, "Создать группу") }
                IconButton(onSettings) { Icon(Icons.Rounded.Settings, "Настройки") }
            },
        )
        ErrorRow(state, repository)
        OutlinedTextField(
            value = query,
            onValueChange = onQueryChange,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
            placeholder = { Text("Поиск") },
            leadingIcon = { Icon(Icons.Rounded.Search, null) },
            singleLine = true,
        )
        LazyColumn(Modifier.fillMaxSize()) {
            directoryInvitations(state, repository)
            items(targets.size, key = { targets[it].id }) {
                ConversationItemContent(targets, owner, state, pins, storage, repository)(this, it)
            }
            if (targets.isEmpty()) item {
                Text(
                    if (query.isBlank()) "Пока нет чатов. Добавьте друга или создайте группу." else "Ничего не найдено",
                    Modifier.padding(24.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

/**
 * One chat row: avatar, name, the preview on one line, the time of the last message, the unread
 * count and a pin toggle. A tap opens the chat.
 */
@Composable
internal fun ConversationRow(target: ConversationTarget, appState: AppState, pinned: Boolean, onPinToggle: () -> Unit, onClick: () -> Unit) {
    val summary = target.summary
    ListItem(
        modifier = Modifier.clickable(onClick = onClick),
        leadingContent = { UserAvatar(User(target.id, target.name, target.username, (target.contact?.avatar ?: target.group?.avatar).orEmpty()), appState.session) },
        headlineContent = { Text(target.name, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        supportingContent = { Text(target.preview, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        trailingContent = {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(conversationTime(summary?.lastMessage?.createdAt.orEmpty()), style = MaterialTheme.typography.labelSmall)
                    if ((summary?.unread ?: 0) > 0) Badge { Text(summary?.unread.toString()) }
                }
                IconButton(onPinToggle) {
                    Icon(if (pinned) Icons.Filled.PushPin else Icons.Outlined.PushPin, if (pinned) "Открепить чат" else "Закрепить чат")
                }
            }
        },
    )
}

// Pins or unpins the target's chat for the account owner and stores the new set at once.
internal fun pinToggle(owner: String, target: ConversationTarget, storage: SharedPreferences, pins: MutableState<Set<String>>): () -> Unit = {
    val next = if (target.id in pins.value) pins.value - target.id else pins.value + target.id
    pins.value = next
    storage.edit().putStringSet(owner, next).apply()
}

internal fun conversationAction(repo: AppRepository, target: ConversationTarget): () -> Unit = { repo.openChat(target.id) }

// The repository's last error, shown above a screen's content until it is dismissed.
@Composable
internal fun ErrorRow(state: AppState, repository: AppRepository) {
    if (state.error.isEmpty()) return
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(state.error, Modifier.weight(1f), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
        TextButton(repository::dismissError) { Text("Закрыть") }
    }
}
