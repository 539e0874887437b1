/*
 * Posts an emoji reaction to a message and merges the message the server returns into the
 * coordinator.
 */
package ru.zenronor.android

internal class ReactMessageRequest(
    private val message: Message,
    private val emoji: String,
    private val coordinator: ConversationsCoordinator
) {
    suspend fun send(client: APIClient) {
        val response = client.raw("/api/messages/${message.id}/reactions", "POST", obj("emoji" to emoji))
        val decoded = wireJson.decodeFromString<Message>(response)
        // Skipped if the coordinator has switched to another client in the meantime.
        if (coordinator.api === client) {
            coordinator.upsert(decoded, false)
        }
    }
}
