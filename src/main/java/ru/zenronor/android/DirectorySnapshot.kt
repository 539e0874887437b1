/*
 * Packs the directory part of AppState into a serializable snapshot stored under a key derived
 * from the session's server, user id and token. Restoring it in restoreDirectory depends on
 * key(session) giving the same key for the same session.
 */
package ru.zenronor.android

import kotlinx.serialization.Serializable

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
