/*
 * Renders one contact row as a single text button that removes that contact from the group through
 * the repository. RemoveContactLabel names the contact on that button.
 */
package ru.zenronor.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class ContactItem(val items: List<Contact>, val repo: AppRepository, val group: Group) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val c = items[index]
        // The keys include the contact, so a reused row never removes the previous contact.
        val onClick = remember(repo, group, c) { { repo.removeMember(group.id, c.id) } }
        TextButton(onClick) { RemoveContactLabel(c)(this) }
    }
}

internal class RemoveContactLabel(val contact: Contact) {
    @Composable
    operator fun invoke(textButton: RowScope) {
        Text("Исключить ${contact.name}", color = MaterialTheme.colorScheme.error)
    }
}
