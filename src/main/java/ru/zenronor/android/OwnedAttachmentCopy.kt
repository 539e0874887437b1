/*
 * Copies one attachment of an outgoing message into app-private storage under
 * outgoing/<id>/<index> and returns a file URI for the copy. For content URIs the name comes from
 * the provider's display name, otherwise from the last path segment, and it is then sanitized.
 */
package ru.zenronor.android

import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import java.io.IOException
import kotlin.coroutines.coroutineContext
import kotlin.io.use
import kotlinx.coroutines.ensureActive

internal class OwnedAttachmentCopy(
    private val item: OutgoingMessage,
    private val index: Int,
    private val coordinator: ConversationsCoordinator
) {
    suspend fun copy(): String {
        val source = Uri.parse(item.uris[index])
        var name = source.lastPathSegment?.substringAfterLast('/') ?: "Вложение"
        if (source.scheme == "content") {
            coordinator.context.contentResolver.query(source, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) cursor.getString(0)?.let { name = it }
            }
        }
        // Removing separators and line breaks keeps the name a single file inside directory, and
        // an empty result falls back to the default name.
        name = name.substringAfterLast('/').substringAfterLast('\\').replace(Regex("[\\r\\n]"), "_").take(180).ifEmpty { "Вложение" }
        val directory = File(coordinator.context.filesDir, "outgoing/${item.id}/$index").also { it.mkdirs() }
        val target = File(directory, name)
        try {
            coordinator.context.contentResolver.openInputStream(source)?.use { input ->
                target.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    var total = 0L
                    while (true) {
                        // Cancelling the coroutine stops the copy between chunks.
                        coroutineContext.ensureActive()
                        val read = input.read(buffer)
                        if (read < 0) break
                        total += read
                        // The 100 MB cap is checked before writing, so an oversized file never
                        // goes past the limit on disk.
                        require(total <= 100L * 1024 * 1024) { "Файл не должен быть больше 100 МБ" }
                        output.write(buffer, 0, read)
                    }
                }
            } ?: throw IOException("Не удалось открыть файл")
        } catch (error: Exception) {
            // Removes the partial copy on any failure, cancellation included, before rethrowing.
            target.delete()
            throw error
        }
        return Uri.fromFile(target).toString()
    }
}
