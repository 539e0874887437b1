/*
 * Renders one member row of a group list: the user's name, a smaller line with their role, and a
 * remove button only when the viewer owns the group. The row is found by index into items, so the
 * index must be valid for that list. RemoveMemberLabel is the text of that remove button.
 */
package ru.zenronor.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment

class UserItem(val items: List<User>, val group: Group, val owner: Boolean, val repo: AppRepository) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val u = items[index]
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(u.name)
            // The creator check runs first, so an owner also listed among the admins still shows
            // the creator label. Users with neither role show their username after an @.
            val role =
                if (u.id == group.ownerId) "Создатель"
                else if (u.id in group.adminIds) "Администратор"
                else "@${u.username}"
            Text(role, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            // Only the owner may remove members, and never themselves
            if (owner && u.id != group.ownerId) {
                // Keying on the user means a row reused for someone else gets a new lambda instead
                // of removing the earlier user.
                val onClick = remember(repo, group, u) { { repo.removeMember(group.id, u.id) } }
                TextButton(onClick) { RemoveMemberLabel(group, u)(this) }
            }
        }
    }
}

internal class RemoveMemberLabel(val group: Group, val user: User) {
    @Composable
    operator fun invoke(textButton: RowScope) {
        Text("Исключить из группы", color = MaterialTheme.colorScheme.error)
    }
}
