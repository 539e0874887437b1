/*
 * Keeps the session's contacts, groups, invitations, presence statuses and contact search in the
 * shared AppState, always writing through the update callback. Network work runs in the scope held
 * by SessionOperationOwner. DirectoryMutations handles friend requests, invitation replies and
 * group creation, and calls back into refreshAll. Each async result is compared with the client
 * instance and the counter captured at launch, so results from an earlier session or an older
 * search are dropped. Most group actions send one request and then reload the whole directory with
 * refreshAll.
 */
package ru.zenronor.android

import android.content.Context
import android.net.Uri
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

class ContactsGroupsCoordinator(
  private val context: Context,
  parent: CoroutineScope,
  private val state: StateFlow<AppState>,
  private val update: ((AppState) -> AppState) -> Unit,
  private val client: () -> APIClient?,
  private val generation: () -> Int,
  private val requestFailure: (Exception, APIClient) -> Unit,
  private val refreshSummaries: suspend (APIClient) -> Unit,
  private val refreshProfile: suspend (APIClient) -> Unit,
  private val resolvePendingPeer: () -> Unit,
) {
  /**
   * The running directory load, which is kept so a later refreshAll can cancel it or coalesce with
   * it.
   */
  private var refresh: Job? = null
  private val operations = SessionOperationOwner(parent)
  private val mutations = DirectoryMutations(
    scope = { operations.scope },
    state = state,
    update = update,
    client = client,
    sessionGeneration = generation,
    refresh = { refreshAll() },
    requestFailure = requestFailure,
  )
  private val scope: CoroutineScope get() = operations.scope
  private val api: APIClient? get() = client()
  /**
   * Raised by every search and by reset. A search writes its result only while its own number
   * still equals this value, so only the latest search can fill found.
   */
  private var searchGeneration = 0

  /**
   * Shape of one search hit, with avatar defaulting to empty when absent. Each hit is mapped to a
   * Contact.
   */
  @Serializable private data class Found(
    val id: String,
    val name: String,
    val username: String,
    val avatar: String = "",
    val status: String,
  )

  /**
   * Because refresh becomes null, the next refreshAll(coalesce = true) always starts a new load.
   */
  fun reset() {
    operations.reset()
    mutations.reset()
    refresh = null
    searchGeneration++
  }

  fun cancelRefresh() {
    refresh?.cancel()
  }

  /**
   * A "presence" message replaces the whole status map, while any other type merges onto it.
   * Removed ids are dropped afterwards. For example, {a:online, b:away} plus a non-presence
   * message with {b:online} and removed [a] gives {b:online}.
   */
  fun presence(type: String, value: JsonObject) {
    val statuses = (value["statuses"] as? JsonObject)
      ?.mapValues { (_, item) -> item.jsonPrimitive.content }
      ?: emptyMap()
    val removed = (value["removed"] as? JsonArray)
      ?.mapNotNull { it.jsonPrimitive.contentOrNull }
      ?: emptyList()
    update {
      val next = if (type == "presence") statuses else it.statuses + statuses
      it.copy(statuses = next - removed.toSet())
    }
  }

  fun refreshAll(coalesce: Boolean = false) {
    // With coalesce, a load that is still running is reused. Otherwise the old load is cancelled
    // so only the newest one writes state.
    if (coalesce && refresh?.isActive == true) return
    refresh?.cancel()
    val api = api ?: return
    val epoch = generation()
    refresh = scope.launch {
      var delayMillis = 1_000L
      // Retries server and network failures with a growing delay while the session is unchanged.
      while (isActive && this@ContactsGroupsCoordinator.api == api && generation() == epoch) {
        try {
          val contacts = wireJson.decodeFromString<List<Contact>>(
            api.raw("/api/contacts", "GET"),
          )
          val groups = wireJson.decodeFromString<List<Group>>(
            api.raw("/api/groups", "GET"),
          )
          // A 404 here counts as having no invitations. Other errors go on to the retry handling
          // below.
          val invitations = try {
            wireJson.decodeFromString<List<Invitation>>(
              api.raw("/api/group-invitations", "GET"),
            )
          } catch (e: APIException) {
            if (e.status == 404) emptyList() else throw e
          }
          refreshSummaries(api)
          refreshProfile(api)
          // Checked again because the summary and profile refreshes suspend, so the session may
          // have changed since the loop condition ran.
          if (this@ContactsGroupsCoordinator.api == api && generation() == epoch) {
            update {
              // The selected peer survives only if canReadPeer accepts it against the new lists;
              // otherwise it becomes an empty string.
              val selected = it.selectedPeer.takeIf { peer ->
                canReadPeer(peer, contacts, groups)
              }
              it.copy(
                contacts = contacts,
                groups = groups,
                invitations = invitations,
                selectedPeer = selected.orEmpty(),
              )
            }
            resolvePendingPeer()
          }
          break
        } catch (e: CancellationException) {
          throw e
        } catch (e: Exception) {
          requestFailure(e, api)
          // Only 5xx, 429 and IO failures retry. The waits are 1, 2, 4 and 8 seconds, then 15
          // seconds each time.
          val retryable = when (e) {
            is APIException -> e.status >= 500 || e.status == 429
            is IOException -> true
            else -> false
          }
          if (!retryable) break
          delay(delayMillis)
          delayMillis = (delayMillis * 2).coerceAtMost(15_000L)
        }
      }
    }
  }

  /**
   * Runs the block against the client captured now, in the session scope, and passes any exception
   * to requestFailure.
   */
  private fun action(block: suspend APIClient.() -> Unit) {
    val api = api ?: return
    scope.launch {
      try {
        block(api)
      } catch (e: Exception) {
        requestFailure(e, api)
      }
    }
  }

  fun searchContact(query: String) {
    val username = exactLogin(query)
    val api = api ?: return
    // The counter is raised before the login check, so even an invalid query makes an older
    // pending search discard its result.
    val generation = ++searchGeneration
    if (username == null) {
      update {
        it.copy(found = emptyList(), discoveryStatus = "Введите полный логин (от 3 символов)")
      }
      return
    }
    update {
      it.copy(found = emptyList(), discoveryStatus = "Ищем…")
    }
    scope.launch {
      try {
        val found = wireJson.decodeFromString<List<Found>>(
          api.raw("/api/contacts/search?username=$username", "GET"),
        ).map { Contact(it.id, it.name, it.username, it.avatar, it.status) }
        // Drops the hits if the client changed or a newer search started meanwhile.
        if (this@ContactsGroupsCoordinator.api == api && generation == searchGeneration) {
          update {
            it.copy(
              found = found,
              discoveryStatus = if (found.isEmpty()) "Пользователь не найден" else "",
            )
          }
        }
      } catch (e: Exception) {
        // Applies the same staleness check as success, showing the exception message or a fallback
        // text.
        if (this@ContactsGroupsCoordinator.api == api && generation == searchGeneration) {
          update {
            it.copy(
              discoveryStatus = e.message ?: "Не удалось найти пользователя",
            )
          }
        }
      }
    }
  }

  fun addContact(user: Contact) = action {
    raw("/api/contacts", "POST", obj("username" to user.username))
    refreshAll()
    update {
      // Marks the hit as "outgoing" locally, so the search list shows the pending request without
      // waiting for the reload.
      it.copy(found = it.found.map { result ->
        if (result.id == user.id) result.copy(status = "outgoing") else result
      })
    }
  }

  fun acceptContact(user: Contact, accept: Boolean) =
    mutations.friend(user, accept)

  fun respondInvitation(invitation: Invitation, accept: Boolean) =
    mutations.group(invitation, accept)

  fun createGroup(name: String, ids: List<String>) =
    mutations.createGroup(name, ids)

  fun openGroupCreation() = mutations.openGroup()

  fun closeGroupCreation() = mutations.closeGroup()

  fun groupCreationName(name: String) = mutations.groupName(name)

  fun groupCreationMembers(ids: List<String>) = mutations.groupMembers(ids)

  fun groupAvatar(id: String, uri: Uri) = action {
    uploadGroupAvatar(context.contentResolver, uri, id)
    refreshAll()
  }

  fun leaveGroup(id: String, delete: Boolean) = action {
    // With delete the whole group is removed; otherwise the request targets /membership, leaving
    // the group.
    raw("/api/groups/$id${if (delete) "" else "/membership"}", "DELETE")
    refreshAll()
  }

  fun renameGroup(id: String, name: String) = action {
    // The name is trimmed before it is sent.
    raw("/api/groups/$id", "PATCH", obj("name" to name.trim()))
    refreshAll()
  }

  fun groupRole(id: String, user: String, admin: Boolean) = action {
    raw(
      "/api/groups/$id/members/$user",
      "PATCH",
      obj("role" to if (admin) "admin" else "member")
    )
    refreshAll()
  }

  fun inviteGroup(id: String, user: String) = action {
    raw("/api/groups/$id/invitations", "POST", obj("userId" to user))
    refreshAll()
  }

  fun removeMember(id: String, user: String) = action {
    raw("/api/groups/$id/members/$user", "DELETE")
    refreshAll()
  }
}
