/*
 * Builds the invitation rows of a lazy list and a bottom sheet for starting a conversation.
 * directoryInvitations adds rows to the caller's list: incoming friend requests first, then group
 * invitations when includeGroups is true. Each row is an InvitationCard whose accept and decline
 * call AppRepository, and whose pending flag and error text are read from AppState under a key
 * built per contact or group. NewConversationSheet passes each option tap to a callback supplied
 * by the caller. InvitationCard draws one such row with its accept and decline buttons.
 */
package ru.zenronor.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Groups
import androidx.compose.material.icons.rounded.PersonAdd
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

fun LazyListScope.directoryInvitations(
    state: AppState,
    repo: AppRepository,
    includeGroups: Boolean = true,
) {
    // Only contacts whose status is "incoming" get a row. The "request-" prefix keeps keys unique
    // next to the "invite-" group rows in the same list: contact id 5 and invitation id 5 become
    // "request-5" and "invite-5".
    items(
        items = state.contacts.filter { it.status == "incoming" },
        key = { "request-${it.id}" },
    ) { contact ->
        // Keying remember on repo and contact keeps the same lambda across recompositions until
        // either changes. The flag true accepts the request, and false on the next line declines
        // it.
        val accept = remember(repo, contact) { { repo.acceptContact(contact, true) } }
        val decline = remember(repo, contact) { { repo.acceptContact(contact, false) } }
        InvitationCard(
            title = contact.name,
            text = "Запрос в друзья",
            pending = state.pendingInvitations.contains(friendInvitationKey(contact.id)),
            error = state.invitationErrors[friendInvitationKey(contact.id)].orEmpty(),
            onAccept = accept,
            onDecline = decline,
        )
    }
    if (includeGroups) {
        // Row keys here use invitation.id, but the pending and error lookups below use
        // invitation.target, so the two must not be swapped.
        items(
            items = state.invitations,
            key = { "invite-${it.id}" },
        ) { invitation ->
            // When the invitation has no inviter, the text falls back to "Вас".
            val text = "${invitation.inviter?.name ?: "Вас"} приглашает в группу"
            val accept = remember(repo, invitation) { { repo.respondInvitation(invitation, true) } }
            val decline = remember(repo, invitation) { { repo.respondInvitation(invitation, false) } }
            InvitationCard(
                title = invitation.name,
                text = text,
                pending = state.pendingInvitations.contains(groupInvitationKey(invitation.target)),
                error = state.invitationErrors[groupInvitationKey(invitation.target)].orEmpty(),
                onAccept = accept,
                onDecline = decline,
            )
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NewConversationSheet(onDismiss: () -> Unit, addFriend: () -> Unit, createGroup: () -> Unit) {
    // Only onDismissRequest calls onDismiss. The option taps below do not close the sheet, so
    // addFriend and createGroup must hide it themselves if needed.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = MaterialTheme.colorScheme.surface,
    ) {
        DarkDialogSystemBars()
        Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(bottom = 24.dp)) {
            Text(
                "Новый разговор",
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(bottom = 16.dp),
            )
            ListItem(
                headlineContent = { Text("Добавить друга") },
                supportingContent = { Text("Контакт появится и в мобильном приложении, когда она активирует доступ") },
                leadingContent = { Icon(Icons.Rounded.PersonAdd, null) },
                modifier = Modifier.clip(RoundedCornerShape(16.dp)).clickable(onClick = addFriend),
            )
            ListItem(
                headlineContent = { Text("Создать группу") },
                supportingContent = { Text("Групповой чат у вас на компьютере, в общем списке останется недоступным") },
                leadingContent = { Icon(Icons.Rounded.Groups, null) },
                modifier = Modifier.clip(RoundedCornerShape(16.dp)).clickable(onClick = createGroup),
            )
        }
    }
}

@Composable
fun InvitationCard(
    title: String,
    text: String,
    pending: Boolean,
    error: String,
    onAccept: () -> Unit,
    onDecline: () -> Unit,
) {
    // Both buttons are disabled while the reply is in flight; a failed reply shows its error and
    // enables them again.
    Card(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant)
            if (error.isNotEmpty()) Text(error, color = MaterialTheme.colorScheme.error)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = onAccept, enabled = !pending) { Text("Принять") }
                OutlinedButton(onClick = onDecline, enabled = !pending) { Text("Отклонить") }
            }
        }
    }
}
