/*
 * Reports to the server that a peer's messages are read up to an id, defaulting to the newest id
 * in the stored history, then clears that peer's unread count locally.
 */
package ru.zenronor.android

internal suspend fun ConversationsCoordinator.markRead(
    peer: String,
    throughId: Long? = null,
    generation: Int = epoch,
) {
    val latest = throughId ?: state.value.histories[peer]?.maxOfOrNull(Message::id) ?: return
    val client = api ?: return
    // Failures are ignored; the read marker is best-effort.
    try {
        client.raw(
            "/api/messages/read",
            method = "POST",
            body = obj(
                "peerId" to peer,
                "throughId" to latest,
            ),
        )
    } catch (e: Exception) {
        return
    }
    try {
        // A stale generation skips the local update, though the server call was already made.
        if (generation != epoch) return
        update { current ->
            current.copy(
                summaries = current.summaries +
                    (peer to (current.summaries[peer]?.copy(unread = 0) ?: Summary(peer)))
            )
        }
    } catch (e: Exception) {
    }
}
