/*
 * Removes the whole outgoing/<id> folder of a queued message's copied attachments and reports
 * whether deletion succeeded.
 */
package ru.zenronor.android

import java.io.File
import kotlin.io.deleteRecursively

internal class OutgoingFilesDeleter(
    private val coordinator: ConversationsCoordinator,
    private val item: OutgoingMessage
) {
    fun delete(): Boolean =
        File(coordinator.context.filesDir, "outgoing/${item.id}").deleteRecursively()
}
