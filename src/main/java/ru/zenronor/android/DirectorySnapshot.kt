/*
 * Packs the directory part of AppState into a serializable snapshot stored under a key derived
 * from the session's server, user id and token. Restoring it in restoreDirectory depends on
 * key(session) giving the same key for the same session.
 */
package ru.zenronor.android

import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString

@Serializable
internal data class DirectorySnapshot(
    val key: String,
    val contacts: List<Contact>,
    val groups: List<Group>,
    val summaries: Map<String, Summary>,
    val histories: Map<String, List<Message>>
) {
    companion object {
        fun key(session: Session) = draftKey(session.server, session.user.id, "directory/${session.token}")
        fun from(state: AppState): DirectorySnapshot? {
            // Returns null when signed out, so no snapshot exists without a session.
            val session = state.session ?: return null
            // Keeps the 12 most recently active histories, each trimmed to its last 60 messages.
            return DirectorySnapshot(
                key(session),
                state.contacts,
                state.groups,
                state.summaries,
                state.histories.entries.sortedByDescending { it.value.lastOrNull()?.id ?: 0L }.take(12)
                    .associate { it.key to it.value.takeLast(60) }
            )
        }
    }
}

/*
 * Rebuilds the starting AppState from the secure store: an empty state when signed out, otherwise
 * the session plus any directory cached for it.
 */
internal fun restoreDirectory(secure: SecureStore): AppState {
    val session = secure.session() ?: return AppState()
    // A missing or undecodable snapshot becomes null, so every list starts empty.
    val restored = secure.get(DirectorySnapshot.key(session))?.let { text -> runCatching { wireJson.decodeFromString<DirectorySnapshot>(text) }.getOrNull() }
    return AppState(session = session, contacts = restored?.contacts.orEmpty(), groups = restored?.groups.orEmpty(), summaries = restored?.summaries.orEmpty(), histories = restored?.histories.orEmpty())
}
