/*
 * Fetches one page of a peer's messages and merges it into that peer's stored history. The result
 * is dropped if the epoch or client changed meanwhile or the peer is no longer readable; otherwise
 * outgoing messages are reconciled first and the peer is marked read afterwards.
 */
package ru.zenronor.android

import kotlinx.serialization.builtins.ListSerializer

private suspend fun ConversationsCoordinator.loadHistory(
    peer: String,
    before: Long?,
    client: APIClient,
    generation: Int,
    atStart: List<Message>,
) {
    try {
        // For before = 120 the query adds &before=120; null adds nothing.
        val query = before?.let { "&before=$it" } ?: ""
        val response = client.raw(
            "/api/messages?peer=$peer$query",
            method = "GET",
            body = null,
        )
        val page = wireJson.decodeFromString(
            ListSerializer(Message.serializer()),
            response,
        )
        if (epoch != generation || api !== client || !canReadPeer(peer, state.value.contacts, state.value.groups)) return
        reconcileOutgoing(page)
        update { current ->
            val old = current.histories[peer] ?: emptyList()
            current.copy(
                histories = current.histories +
                    (peer to mergeHistory(page, old, atStart))
            )
        }
        markRead(peer)
    } catch (e: Exception) {
        requestFailure(e, client)
    } finally {
        // Only the generation that started the load clears its loading marker.
        if (epoch == generation) loadingPeers.remove(peer)
    }
}
