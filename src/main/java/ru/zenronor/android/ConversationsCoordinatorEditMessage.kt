/*
 * Sends a PATCH with the new text and decodes the message the server returns.
 */
package ru.zenronor.android

private suspend fun ConversationsCoordinator.editMessage(
    message: Message,
    text: String,
    onSent: () -> Unit,
    client: APIClient,
) {
    val resp = client.raw(
        "/api/messages/${message.id}",
        method = "PATCH",
        body = obj("text" to text),
    )
    val edited = wireJson.decodeFromString(Message.serializer(), resp)
    // Replies for a replaced client are dropped, and onSent is then not called.
    if (api !== client) return
    upsert(edited, mutation = false)
    onSent()
}
