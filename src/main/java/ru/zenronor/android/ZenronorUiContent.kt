/*
 * Chooses one top-level screen from app state and local navigation flags: sign-in when there is no
 * session, otherwise a call, a chat, contacts or the conversation list. Banners for a running call
 * and a linked-device session sit above whichever screen is chosen. The navigation flags are held
 * in saveable state, so they survive recreation. The repository receives every user action, and
 * the caller owns the call-screen toggle through showCall and onShowCall. The chat screen and
 * ending a linked call are handed the same microphone callback.
 */
package ru.zenronor.android

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ListItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

@Composable
fun ZenronorUI(
    state: AppState,
    repository: AppRepository,
    showCall: Boolean,
    onShowCall: (Boolean) -> Unit,
    answerIncoming: (IncomingCallOffer) -> Unit,
    microphone: (() -> Unit) -> Unit,
    openAttachment: (Attachment) -> Unit,
    onNotifications: () -> Unit,
) {
    // The contacts and conversations screens keep separate search text, so moving between them
    // keeps each query.
    var contactsQuery by rememberSaveable { mutableStateOf("") }
    // When true, the contacts list replaces the conversation list. It also picks the chat's back
    // label, so a chat opened from contacts says it returns there.
    var contactsPage by rememberSaveable { mutableStateOf(false) }
    var addFriend by rememberSaveable { mutableStateOf(false) }
    var settings by rememberSaveable { mutableStateOf(false) }
    var createGroup by rememberSaveable { mutableStateOf(false) }
    var groupDetails by rememberSaveable { mutableStateOf(false) }
    var conversationsQuery by rememberSaveable { mutableStateOf("") }

    // The scaffold padding is applied and then consumed, so imePadding adds only the keyboard
    // height beyond it rather than counting the same insets twice.
    Scaffold { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .consumeWindowInsets(padding)
                .imePadding(),
        ) {
            // Without a session, nothing else renders, so call banners and navigation flags have
            // no effect until sign-in.
            if (state.session == null) {
                AccountAuthentication(state, repository)
            } else {
                // A call is still running while another screen is shown
                val activeCall = state.call
                // The banner appears only while a call exists and the call screen is hidden.
                // Tapping it asks the caller to set showCall.
                if (activeCall != null && !showCall) {
                    CallReturnBanner(
                        title = callTitle(state),
                        onReturn = { onShowCall(true) },
                    )
                }
                // A non-null elsewhere adds a row with its supporting text and a button that ends
                // the call on the linked peer, passing along the microphone callback.
                val elsewhere = state.elsewhere
                if (elsewhere != null) {
                    ListItem(
                        headlineContent = { Text("Открыто на другом устройстве") },
                        supportingContent = { OtherMembersText(state)() },
                        trailingContent = {
                            Row {
                            // Moves the call to this device (repo.transferCall).
                            TransferButton(microphone, repository, state)
                            Button(
                                onClick = {
                                    repository.finishLinkedPeerCall(microphone)
                                },
                                colors = ButtonDefaults.buttonColors(containerColor = Danger),
                            ) { Text("Завершить") }
                            }
                        },
                    )
                }
                when {
                    // Branch order sets priority: the call screen beats an open chat, a chat beats
                    // contacts, and contacts beat the conversation list. For example, with
                    // showCall false, a selected peer and contactsPage true, the chat shows with
                    // the back label "Назад к контактам".
                    showCall -> CallScreen(
                        state = state,
                        repository = repository,
                        onBack = { onShowCall(false) },
                        onAnswerIncoming = answerIncoming,
                    )

                    // An empty selectedPeer means no chat is open.
                    state.selectedPeer.isNotEmpty() -> ChatScreen(
                        state = state,
                        repository = repository,
                        onOpenGroupDetails = { groupDetails = true },
                        microphone = microphone,
                        onOpenAttachment = openAttachment,
                        backLabel = if (contactsPage) "Назад к контактам" else "Назад к чатам",
                    )

                    contactsPage -> ContactsScreen(
                        state = state,
                        repository = repository,
                        query = contactsQuery,
                        onQueryChange = { contactsQuery = it },
                        onBack = { contactsPage = false },
                        onAddFriend = { addFriend = true },
                    )

                    else -> Conversations(
                        state = state,
                        repository = repository,
                        onSettings = { settings = true },
                        onAddFriend = { addFriend = true },
                        onCreateGroup = {
                            repository.openGroupCreation()
                            createGroup = true
                        },
                        onContacts = { contactsPage = true },
                        query = conversationsQuery,
                        onQueryChange = { conversationsQuery = it },
                    )
                }
                // The dialogs the screens ask for through the flags above; each clears its flag
                // when it closes.
                if (settings) ProfileSettingsDialog(state, repository, onNotifications) { settings = false }
                if (addFriend) AddFriendDialog(state, repository) { addFriend = false }
                if (createGroup) GroupCreationDialog(state, repository) { createGroup = false }
                if (groupDetails) GroupDetailsDialog(state, repository) { groupDetails = false }
            }
        }
    }
}
