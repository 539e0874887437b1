/*
 * The add-friend dialog: a login field whose search asks the server for that exact login, then
 * the hits from AppState.found with the action their relationship allows (add, accept a request
 * they sent, or only a note when already friends or already asked). The search status line is
 * AppState.discoveryStatus, written by ContactsGroupsCoordinator.searchContact.
 */
package ru.zenronor.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

@Composable
fun AddFriendDialog(state: AppState, repository: AppRepository, onClose: () -> Unit) {
    val login = rememberSaveable { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text("Добавить друга") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The login is checked by the coordinator, which answers a short or malformed one
                // with its hint instead of a request.
                OutlinedTextField(
                    value = login.value,
                    onValueChange = { login.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Логин") },
                    placeholder = { Text("@login") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = { repository.searchContact(login.value) }),
                )
                if (state.discoveryStatus.isNotEmpty()) {
                    Text(state.discoveryStatus, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                state.found.forEach { contact ->
                    ListItem(
                        headlineContent = { Text(contact.name) },
                        supportingContent = { Text("@${contact.username}") },
                        leadingContent = { UserAvatar(contact.user, state.session, 40.dp) },
                        trailingContent = {
                            when (contact.status) {
                                "friend" -> Text("В друзьях")
                                "outgoing" -> Text("Запрос отправлен")
                                "incoming" -> Button(onClick = { repository.acceptContact(contact, true) }) { Text("Принять") }
                                else -> Button(onClick = { repository.addContact(contact) }) { Text("Добавить") }
                            }
                        },
                    )
                }
            }
        },
        confirmButton = { TextButton(onClick = { repository.searchContact(login.value) }) { Text("Найти") } },
        dismissButton = { TextButton(onClick = onClose) { Text("Закрыть") } },
    )
}
