/*
 * The group-creation dialog over AppState.groupCreation: the name (DirectoryMutations keeps its
 * first 80 characters), the friends to add as checkboxes, the draft's error, and a create button.
 * Every edit goes through the repository's draft calls, so the draft is the only state. When the
 * draft reports completion the dialog closes the draft and itself; while a request runs it cannot
 * be dismissed.
 */
package ru.zenronor.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The dialog keeps no state of its own: each edit goes to the repository, and the new AppState
 * redraws it. The create button is enabled only when the draft is not busy, the name is not blank
 * and at least one member is chosen.
 */
@Composable
fun GroupCreationDialog(state: AppState, repository: AppRepository, onClose: () -> Unit) {
    val draft = state.groupCreation
    val friends = contactDirectoryPeople(state.contacts)
    // While a request is running, close returns at once, so back, a tap outside the dialog and
    // Cancel all do nothing. Otherwise the draft is closed in the repository before the caller's
    // onClose runs.
    fun close() {
        if (draft.busy) return
        repository.closeGroupCreation()
        onClose()
    }
    // Keyed on completed, so the effect runs when completed changes rather than on every
    // recomposition, and it closes only when the new value is true.
    LaunchedEffect(draft.completed) {
        if (draft.completed) close()
    }
    AlertDialog(
        onDismissRequest = ::close,
        title = { Text("Новая группа") },
        text = {
            Column(
                Modifier.heightIn(max = 480.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // onValueChange sends the raw typed text. The field and its counter both read
                // draft.name, so they show only what the repository kept in the draft, not the
                // text as typed.
                OutlinedTextField(
                    value = draft.name,
                    onValueChange = repository::groupCreationName,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !draft.busy,
                    label = { Text("Название") },
                    supportingText = { Text("${draft.name.length}/80") },
                    singleLine = true,
                )
                Text("Участники", style = MaterialTheme.typography.titleSmall)
                // With no friends, the list below is empty and no checkbox exists, so no member
                // can be added here.
                if (friends.isEmpty()) {
                    Text("Сначала добавьте друзей", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                // Each checkbox sends the whole new member collection, not a single change. For
                // example, with members a, checking b sends a and b, and then unchecking a sends b
                // alone.
                friends.forEach { friend ->
                    val checked = friend.id in draft.members
                    ListItem(
                        headlineContent = { Text(friend.name) },
                        supportingContent = { Text("@${friend.username}") },
                        trailingContent = {
                            Checkbox(
                                checked = checked,
                                enabled = !draft.busy,
                                onCheckedChange = {
                                    repository.groupCreationMembers(
                                        if (it) draft.members + friend.id else draft.members - friend.id,
                                    )
                                },
                            )
                        },
                    )
                }
                // An empty string means there is no error to show.
                if (draft.error.isNotEmpty()) {
                    Text(draft.error, color = MaterialTheme.colorScheme.error)
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = { repository.createGroup(draft.name, draft.members) },
                enabled = !draft.busy && draft.name.isNotBlank() && draft.members.isNotEmpty(),
            ) { Text(if (draft.busy) "Создаём…" else "Создать") }
        },
        dismissButton = { TextButton(onClick = ::close, enabled = !draft.busy) { Text("Отмена") } },
    )
}
