/*
 * Sends a DELETE for a message and merges the message the server returns into the coordinator.
 */
package ru.zenronor.android

internal class RemoveMessageRequest(
    private val message: Message,
    private val coordinator: ConversationsCoordinator
) {
    suspend fun send(client: APIClient) {
        val response = client.raw("/api/messages/${message.id}", "DELETE", null)
        val decoded = wireJson.decodeFromString<Message>(response)
        // Drops results from a client that is no longer in use.
        if (coordinator.api === client) {
            coordinator.upsert(decoded, false)
        }
    }
}
