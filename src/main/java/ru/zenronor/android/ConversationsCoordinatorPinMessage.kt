/*
 * Toggles a message's pinned flag on the server and stores the returned message only while the
 * same client is current.
 */
package ru.zenronor.android

private suspend fun ConversationsCoordinator.pinMessage(
    message: Message,
    client: APIClient,
) {
    val response = client.raw(
        "/api/messages/${message.id}/pin",
        method = "POST",
        body = obj("pinned" to !message.pinned),
    )
    val updated = wireJson.decodeFromString(Message.serializer(), response)
    if (api === client) upsert(updated, mutation = false)
}
