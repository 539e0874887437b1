/*
 * Retries sending one queued outgoing message: it waits for the previous job, makes local copies
 * of attachments that are not yet copied, uploads the ones not yet uploaded, posts the message,
 * then removes it from the outgoing list and cleans up its files. After each step the progress is
 * written into the coordinator's state and saved, so a later retry resumes where this one stopped.
 * After every suspension the work checks the captured epoch and client, and cancels itself if they
 * have changed.
 */
package ru.zenronor.android

import android.net.Uri
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class RetryOutgoingWork(
    private val coordinator: ConversationsCoordinator,
    private val previous: Job?,
    private val version: Int,
    private val client: APIClient,
    private val item: OutgoingMessage,
    private val id: String,
) {
    /**
     * True only while the coordinator's epoch still equals version and its api is this same client
     * instance, so a reset or client swap makes stale work stop.
     */
    private val isCurrent get() = coordinator.epoch == version && coordinator.api === client

    private fun updateMessage(transform: (OutgoingMessage) -> OutgoingMessage) {
        coordinator.update { state -> state.copy(outgoing = state.outgoing.map { if (it.id == id) transform(it) else it }) }
    }

    suspend fun CoroutineScope.execute() {
        try {
            // Joining the previous job first keeps sends in queue order.
            previous?.join()
            if (!isCurrent) throw CancellationException()
            var localURIs = item.localUris
            // Starts at the number of existing local copies, so copies from an earlier attempt are
            // reused; with 3 uris and 1 copy, only indices 1 and 2 are copied.
            for (index in localURIs.size until item.uris.size) {
                val local = withContext(Dispatchers.IO) {
                    OwnedAttachmentCopy(item, index, coordinator).copy()
                }
                if (!isCurrent) throw CancellationException()
                localURIs = localURIs + local
                coordinator.update { state -> state.copy(outgoing = state.outgoing.map { if (it.id == id) it.copy(localUris = localURIs) else it }) }
                coordinator.saveOutgoing()
            }
            val nowMilliseconds = System.currentTimeMillis()
            // An uploadedAt of zero or less falls back to createdAt.
            val uploadedAt = if (item.uploadedAt > 0) item.uploadedAt else item.createdAt
            // Uploads older than 23 hours are discarded and sent again
            var uploaded = if (nowMilliseconds - uploadedAt > 23 * 60 * 60 * 1000) listOf() else item.uploaded
            // Within the window, with 2 of 3 uploaded, only index 2 is uploaded; past it, all
            // three are uploaded again. The index is used against localURIs, which the loop above
            // filled to uris.size.
            for (index in uploaded.size until item.uris.size) {
                val attachment = client.upload(coordinator.context.contentResolver, Uri.parse(localURIs[index])) { progress ->
                    coordinator.scope.launch { OutgoingProgressUpdate(coordinator, version, id, index, progress, item).publish() }
                }
                if (!isCurrent) throw CancellationException()
                uploaded = uploaded + attachment.id
                // Refreshing uploadedAt after each upload restarts the 23-hour window.
                updateMessage { it.copy(uploaded = uploaded, uploadedAt = System.currentTimeMillis()) }
                coordinator.saveOutgoing()
            }
            val body = client.raw(
                "/api/messages",
                "POST",
                wireJson.encodeToJsonElement(PendingMessage.serializer(), PendingMessage(item.peer, item.text, uploaded, item.id, item.replyTo)),
            )
            val sent = wireJson.decodeFromString(Message.serializer(), body)
            if (!isCurrent) throw CancellationException()
            coordinator.upsert(sent, false)
            // The server's copy has been upserted, so the pending entry is dropped by id.
            coordinator.update { state -> state.copy(outgoing = state.outgoing.filter { it.id != id }) }
            coordinator.saveOutgoing()
            if (item.uris.isNotEmpty()) {
                withContext(Dispatchers.IO) {
                    OutgoingFilesDeleter(coordinator, item).delete()
                }
            }
            // Remove temporary voice recordings from the cache directory
            item.uris.map(Uri::parse).filter { it.scheme == "file" }.forEach { uri ->
                uri.path?.let(::File)?.let { file ->
                    if (file.parentFile == coordinator.context.cacheDir &&
                        file.name.startsWith("voice-")
                    ) {
                        file.delete()
                    }
                }
            }
        } catch (exception: CancellationException) {
            // Rethrown so cancellation, including the self-thrown stale checks, is never recorded
            // as a send failure.
            throw exception
        } catch (exception: Exception) {
            if (isCurrent) {
                coordinator.outgoingJobs.remove(id)
                coordinator.update { state ->
                    state.copy(outgoing = state.outgoing.map {
                        if (it.id == id) {
                            it.copy(sending = false, error = exception.message ?: "Не удалось отправить сообщение")
                        } else it
                    })
                }
                // A failed save must not prevent the failure from being reported.
                runCatching { coordinator.saveOutgoing() }
                coordinator.requestFailure(exception, client)
            }
        } finally {
            // The entry is removed only if it still holds this coroutine's job, so a newer retry
            // registered under the same id is kept.
            if (coordinator.epoch == version && coordinator.outgoingJobs[id] === currentCoroutineContext()[Job]) {
                coordinator.outgoingJobs.remove(id)
            }
        }
    }
}
