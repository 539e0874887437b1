/*
 * Confirmation button of the leave dialog: pressing it asks the repository to leave the group,
 * passing the owner flag, and then closes the dialog.
 */
package ru.zenronor.android

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class GroupDialogLeaveButton(
    val repo: AppRepository,
    val group: Group,
    val owner: Boolean,
    val onClose: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        val onClick = remember(repo, group, owner, onClose) {
            {
                // The repository call comes first, so the dialog closes only after the leave
                // request has been made.
                repo.leaveGroup(group.id, owner)
                onClose()
            }
        }
        TextButton(onClick) { Text("Да") }
    }
}
