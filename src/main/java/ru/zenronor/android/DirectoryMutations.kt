/*
 * Builds invitation keys by prefixing an id with friend: or group:.
 *
 * Runs the directory's server mutations (group creation, friend requests, group invitations) as
 * coroutines and folds each outcome into the shared AppState through `update`. Before launching,
 * each request captures the client, the session generation and the local revision, and every later
 * state write is first checked with `current`, so a reply from an old session or from before
 * `reset` changes nothing. Group creation tracks its progress in the `groupCreation` draft.
 * Invitation replies are keyed in `pendingInvitations` and `invitationErrors`. After a successful
 * reply, `refresh` runs and any error it throws goes to `requestFailure`.
 */
package ru.zenronor.android

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement

fun friendInvitationKey(id: String): String = "friend:$id"

fun groupInvitationKey(id: String): String = "group:$id"

/** Owns contact, invitation and group-creation mutation lifecycles. */
class DirectoryMutations(
    private val scope: () -> CoroutineScope,
    private val state: StateFlow<AppState>,
    private val update: ((AppState) -> AppState) -> Unit,
    private val client: () -> APIClient?,
    private val sessionGeneration: () -> Int,
    private val refresh: () -> Unit,
    private val requestFailure: (Exception, APIClient) -> Unit
) {
    /**
     * Bumped by `reset`; requests launched under an older value are ignored when they finish.
     */
    private var revision = 0L

    fun reset() { revision += 1 }

    fun openGroup() {
        val previous = state.value.groupCreation; val api = client()
        // Opens a fresh, empty draft only when a client exists, nothing is in flight, and either
        // no draft is open or the last one completed.
        if (api != null && !previous.busy && (!previous.active || previous.completed)) update {
            it.copy(groupCreation = GroupCreationDraft(active = true))
        }
    }

    fun closeGroup() {
        // Ignored while a request runs, so the draft its reply will update stays in place.
        if (state.value.groupCreation.busy) return
        update { it.copy(groupCreation = GroupCreationDraft()) }
    }

    fun groupName(name: String) {
        val previous = state.value.groupCreation
        if (previous.active && !previous.busy) update {
            // Caps the name at 80 characters, and any edit clears the last failure message.
            it.copy(groupCreation = it.groupCreation.copy(name = name.take(80), error = ""))
        }
    }

    fun groupMembers(ids: List<String>) {
        val previous = state.value.groupCreation
        if (previous.active && !previous.busy) update {
            // `distinct` keeps first occurrences in order, so [a, b, a] becomes [a, b].
            it.copy(groupCreation = it.groupCreation.copy(members = ids.distinct(), error = ""))
        }
    }

    // A response only applies if the client, session and revision are still the ones it was sent under.
    private fun current(api: APIClient, generation: Int, revisionToken: Long): Boolean {
        return client() === api && sessionGeneration() == generation && revision == revisionToken
    }

    private fun refreshAfterAck(api: APIClient) {
        // The server has already applied the change, so a refresh error is reported rather than
        // undoing the local commit.
        try { refresh() } catch (error: Exception) { requestFailure(error, api) }
    }

    fun createGroup(name: String, ids: List<String>) {
        val api = client() ?: return
        val previous = state.value.groupCreation
        // A name of only spaces is rejected here, and the draft keeps the untrimmed name while the
        // request body sends it trimmed.
        if (!previous.active || previous.busy || previous.completed || name.isBlank() || ids.isEmpty()) return
        val selected = ids.distinct().toList()
        val generation = sessionGeneration(); val token = revision
        update { it.copy(groupCreation = it.groupCreation.copy(busy = true, name = name, members = selected, error = "")) }
        scope().launch {
            try {
                val body = obj("name" to name.trim(), "members" to selected)
                api.raw("/api/groups", "POST", body)
                if (!current(api, generation, token)) return@launch
                update { it.copy(groupCreation = it.groupCreation.copy(busy = false, error = "", completed = true)) }
                refreshAfterAck(api)
            } catch (cancelled: CancellationException) {
                // Rethrown so cancellation stops the coroutine instead of being shown as a
                // failure.
                throw cancelled
            } catch (error: Exception) {
                if (!current(api, generation, token)) return@launch
                // A 401 is passed to `requestFailure`; any other error is shown in the draft,
                // using its message or a fallback text.
                if (error is APIException && error.status == 401) requestFailure(error, api) else update {
                    it.copy(groupCreation = it.groupCreation.copy(error = error.message ?: "Не удалось создать группу. Попробуйте ещё раз."))
                }
            } finally {
                // Clears `busy` after success, failure or a 401 alike, but only while the request
                // is still current.
                if (current(api, generation, token)) update { it.copy(groupCreation = it.groupCreation.copy(busy = false)) }
            }
        }
    }

    /**
     * Accepting sends PUT and marks the contact "friend". Declining sends DELETE, removes the
     * contact and marks the search entry "none".
     */
    fun friend(user: Contact, accept: Boolean) = invitation(
        friendInvitationKey(user.id), "/api/contacts/${user.id}", if (accept) "PUT" else "DELETE", null
    ) { current -> current.copy(
        contacts = if (accept) current.contacts.map { if (it.id == user.id) it.copy(status = "friend") else it } else current.contacts.filterNot { it.id == user.id },
        found = current.found.map { if (it.id == user.id) it.copy(status = if (accept) "friend" else "none") else it }
    ) }

    /**
     * Always sends PUT with the accept flag, and either answer removes the invitation from the
     * list.
     */
    fun group(item: Invitation, accept: Boolean) = invitation(
        groupInvitationKey(item.target), "/api/group-invitations/${item.target}", "PUT",
        obj("accept" to accept)
    ) { current -> current.copy(invitations = current.invitations.filterNot { it.target == item.target }) }

    private fun invitation(
        key: String, path: String, method: String, body: JsonElement?,
        commit: (AppState) -> AppState
    ) {
        val api = client() ?: return
        // Makes a repeated tap a no-op while the same key is still in flight.
        if (key in state.value.pendingInvitations) return
        val generation = sessionGeneration(); val token = revision
        update { it.copy(pendingInvitations = it.pendingInvitations + key, invitationErrors = it.invitationErrors - key) }
        scope().launch {
            try {
                api.raw(path, method, body)
                if (!current(api, generation, token)) return@launch
                // Applies the commit and drops the pending key in one update, so state never shows
                // a committed reply as still pending.
                update { commit(it).copy(pendingInvitations = it.pendingInvitations - key, invitationErrors = it.invitationErrors - key) }
                refreshAfterAck(api)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                if (!current(api, generation, token)) return@launch
                if (error is APIException && error.status == 401) requestFailure(error, api) else update {
                    it.copy(invitationErrors = it.invitationErrors + (key to (error.message ?: "Не удалось ответить. Попробуйте ещё раз.")))
                }
            } finally {
                // Also clears the pending key after a failure, while the error text stays in
                // `invitationErrors`.
                if (current(api, generation, token)) update { it.copy(pendingInvitations = it.pendingInvitations - key) }
            }
        }
    }
}
