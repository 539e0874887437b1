/*
 * Forwards a message by downloading each of its attachments to a temporary file on the IO
 * dispatcher and wrapping each as a staged attachment with a fresh random id. It then passes them
 * to send with no reply target. The temporary files are deleted once send returns or throws.
 */
package ru.zenronor.android

import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun ConversationsCoordinator.forwardMessage(
    source: Message,
    text: String,
    targetPeer: String,
    onSent: () -> Unit,
    client: APIClient,
) {
    val attachments = mutableListOf<MediaStagedAttachment>()
    val temporaryFiles = mutableListOf<File>()
    try {
        for (attachment in source.attachments) {
            // The suffix carries the attachment's extension after a dot.
            val temporary = File.createTempFile("zenronor-forward-", ".${attachment.extension}")
            withContext(Dispatchers.IO) {
                client.downloadTo(attachment.id, temporary)
            }
            temporaryFiles += temporary
            attachments += MediaStagedAttachment(
                id = UUID.randomUUID().toString(),
                file = temporary,
                name = attachment.filename,
                mimeType = attachment.mimeType,
                byteCount = temporary.length(),
                kind = attachment.kind,
            )
        }
        send(text, targetPeer, replyToId = null, attachments = attachments, onSent = onSent, client = client)
    } finally {
        temporaryFiles.forEach(File::delete)
    }
}
