/*
 * Runs block with the current client if any; exceptions go to requestFailure.
 */
package ru.zenronor.android

private suspend fun ConversationsCoordinator.action(block: suspend (APIClient) -> Unit) {
    val current = api ?: return
    try {
        block(current)
    } catch (e: Exception) {
        requestFailure(e, current)
    }
}
