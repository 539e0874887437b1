/*
 * The group details dialog for the open group chat. It shows the group's photo and name, the
 * members with their roles (UserItem), and the signed-in user's friends with what may be done with
 * each (invite, or remove through ContactItem). The owner and admins may rename the group, change
 * its photo and invite friends; only the owner may remove members and make or unmake admins. At
 * the bottom GroupLeaveRequestButton raises the leave flag, whose confirmation runs
 * GroupDialogLeaveButton: the owner deletes the group, anyone else leaves it. Every change is one
 * repository call; the directory refresh that follows redraws the dialog, and when the group is
 * gone from the list the dialog closes.
 */
package ru.zenronor.android

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * The opt-in is needed for TopAppBar, which is an experimental Material 3 API.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GroupDetailsDialog(state: AppState, repository: AppRepository, onClose: () -> Unit) {
    // group is null when the selected peer is not a known group, for example after the group was
    // deleted or left and the list was refreshed.
    val group = state.groups.find { it.id == state.selectedPeer }
    // With no session, me is an empty string.
    val me = state.session?.user?.id.orEmpty()
    // Keyed on whether the group is missing, so onClose runs once when the group disappears, not
    // on every recomposition. The return below then skips drawing anything without a group.
    LaunchedEffect(group == null) {
        if (group == null) onClose()
    }
    if (group == null) return
    // Being the owner implies being a manager, so every owner-only section also gets the manager
    // sections.
    val owner = group.ownerId == me
    val manager = owner || me in group.adminIds
    val memberIds = group.members.map { it.id }.toSet()
    val friends = contactDirectoryPeople(state.contacts)
    // For example, with members me (owner) and B, and friends A and B: A is invitable and B is
    // removable. A friend who is the owner is never removable.
    val invitable = friends.filter { it.id !in memberIds }
    val removable = friends.filter { it.id in memberIds && it.id != group.ownerId }
    // Keyed on the saved name, so a rename that reached the server resets the field to it.
    val name = remember(group.id, group.name) { mutableStateOf(group.name) }
    // The leave flag is keyed on group.id, so a different group starts with the confirmation
    // closed.
    val leave = remember(group.id) { mutableStateOf(false) }
    // uri is null when the user leaves the picker without choosing, and then nothing is sent.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) repository.groupAvatar(group.id, uri)
    }
    // usePlatformDefaultWidth = false lets the Scaffold fill the whole screen instead of the
    // platform's dialog width.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        DarkDialogSystemBars()
        Scaffold(
            topBar = {
                Column {
                    TopAppBar(
                        title = { Text("О группе") },
                        navigationIcon = { IconButton(onClick = onClose) { Icon(Icons.Default.Close, "Закрыть") } },
                    )
                    ErrorRow(state, repository)
                }
            },
            containerColor = MaterialTheme.colorScheme.background,
        ) { padding ->
            LazyColumn(
                Modifier.fillMaxSize().padding(padding).padding(horizontal = 20.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                item {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                        // The group is wrapped in a User, built from its id, name and avatar, so
                        // that UserAvatar can draw it at 64dp.
                        UserAvatar(User(group.id, group.name, "", group.avatar), state.session, 64.dp)
                        Text(group.name, style = MaterialTheme.typography.titleLarge)
                    }
                }
                if (manager) {
                    item {
                        TextButton(onClick = { picker.launch("image/*") }) { Text("Сменить фото группы") }
                        // The field keeps its own local text, cut to its first 80 characters on
                        // each edit. Nothing is sent until Rename is pressed.
                        OutlinedTextField(
                            value = name.value,
                            onValueChange = { name.value = it.take(80) },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Название") },
                            singleLine = true,
                        )
                        // Rename is enabled only for a non-blank name that, once trimmed, differs
                        // from the saved one. For example, with saved "Team", the text "Team "
                        // stays disabled. The untrimmed text is what gets sent.
                        TextButton(
                            onClick = { repository.renameGroup(group.id, name.value) },
                            enabled = name.value.isNotBlank() && name.value.trim() != group.name,
                        ) { Text("Переименовать") }
                    }
                }
                item { Text("Участники · ${group.members.size}", style = MaterialTheme.typography.titleMedium) }
                // Each member row delegates to UserItem with the owner flag. The role toggle
                // beside it is drawn only for the owner.
                items(group.members.size) { index ->
                    val member = group.members[index]
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.weight(1f)) { UserItem(group.members, group, owner, repository)(this@items, index) }
                        // The owner gets a toggle for every member but the owner's own row. It
                        // sends the opposite of the member's current admin status.
                        if (owner && member.id != group.ownerId) {
                            val admin = member.id in group.adminIds
                            TextButton(onClick = { repository.groupRole(group.id, member.id, !admin) }) {
                                Text(if (admin) "Снять админа" else "Сделать админом")
                            }
                        }
                    }
                }
                // This section appears only for managers, and only when at least one friend is not
                // yet a member.
                if (manager && invitable.isNotEmpty()) {
                    item { Text("Пригласить друзей", style = MaterialTheme.typography.titleMedium) }
                    items(invitable.size) { index ->
                        val friend = invitable[index]
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(friend.name, Modifier.weight(1f))
                            // Nothing changes locally after an invite. The friend leaves this list
                            // only when a refreshed group lists them as a member.
                            TextButton(onClick = { repository.inviteGroup(group.id, friend.id) }) { Text("Пригласить") }
                        }
                    }
                }
                if (owner && removable.isNotEmpty()) {
                    item { Text("Друзья в группе", style = MaterialTheme.typography.titleMedium) }
                    items(removable.size) { index -> ContactItem(removable, repository, group)(this, index) }
                }
                // This button only sets the leave flag. The confirmation below reads that flag.
                item { GroupLeaveRequestButton(leave, owner)(this) }
            }
        }
        // The confirmation is drawn inside the Dialog after the Scaffold, so it sits on top of it.
        // Dismissing it or pressing "Нет" only clears the flag. Its title, text and confirm action
        // all depend on owner.
        if (leave.value) {
            AlertDialog(
                onDismissRequest = { leave.value = false },
                title = { Text(if (owner) "Удалить группу?" else "Покинуть группу?") },
                text = { Text(if (owner) "Группа и её переписка исчезнут у всех участников." else "Вы перестанете получать сообщения группы.") },
                confirmButton = { GroupDialogLeaveButton(repository, group, owner, onClose)() },
                dismissButton = { TextButton(onClick = { leave.value = false }) { Text("Нет") } },
            )
        }
    }
}
