/*
 * Serializable record of a queued outgoing message: text and attachment URIs for a peer, plus
 * upload results, progress, sending flag and error, with createdAt taken at construction.
 */
package ru.zenronor.android

import kotlinx.serialization.Serializable
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Serializable
data class OutgoingMessage(
    val id: String,
    val peer: String,
    val text: String,
    val uris: List<String>,
    val replyTo: Long = 0,
    val createdAt: Long = System.currentTimeMillis(),
    val uploaded: List<String> = emptyList(),
    val localUris: List<String> = emptyList(),
    val uploadedAt: Long = 0,
    val progress: Int = 0,
    val sending: Boolean = false,
    val error: String = "",
)

/*
 * Draws a pending outgoing chat message as a right-aligned bubble with an optional reply marker,
 * selectable text, attachment previews, and either a send or upload status or an error with a
 * retry button. OutgoingMessageRow passes each attachment to OutgoingAttachmentPreview. For each
 * attachment it uses the local URI at the same index when one exists. The preview decodes the URI
 * into a bitmap on the IO dispatcher. Until that works, it shows a spinner, a no-preview label or
 * the file name, chosen by isImage and by whether decoding failed.
 */

/**
 * An error takes over the whole status area, so progress is shown only while error is empty, and
 * retry is reachable only through the error's button.
 */
@Composable
internal fun OutgoingMessageRow(item: OutgoingMessage, retry: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.Top,
    ) {
        Surface(
            shape = MaterialTheme.shapes.medium,
            color = MaterialTheme.colorScheme.primary,
            contentColor = MaterialTheme.colorScheme.onPrimary,
            modifier = Modifier.widthIn(max = 320.dp),
        ) {
            Column(
                modifier = Modifier.padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Only a positive replyTo adds the reply label, so zero or a negative id shows
                // nothing.
                if (item.replyTo > 0) {
                    Text(
                        "Ответ на сообщение",
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
                if (item.text.isNotEmpty()) {
                    SelectionContainer { Text(item.text) }
                }
                // localUris is paired with uris by index, and getOrNull falls back to the remote
                // URI. For example, with three uris and one local URI, index 0 previews the local
                // copy and indexes 1 and 2 preview their uris directly.
                item.uris.forEachIndexed { index, uri ->
                    val preview = item.localUris.getOrNull(index) ?: uri
                    OutgoingAttachmentPreview(preview)
                }
                if (item.error.isNotEmpty()) {
                    Text(item.error, style = MaterialTheme.typography.bodySmall)
                    TextButton(
                        onClick = retry,
                        colors = ButtonDefaults.textButtonColors(
                            contentColor = MaterialTheme.colorScheme.onPrimary,
                        ),
                    ) {
                        Text("Повторить")
                    }
                } else {
                    Text(
                        when {
                            // A message without attachments shows a plain sending label, while one
                            // with attachments shows the upload percentage.
                            item.uris.isEmpty() -> "Отправляется…"
                            else -> "Загрузка… ${item.progress}%"
                        },
                        style = MaterialTheme.typography.labelSmall,
                    )
                    if (item.uris.isNotEmpty()) {
                        // progress is read on a 0–100 scale, so 45 becomes 0.45 of the bar.
                        LinearProgressIndicator(
                            progress = { item.progress / 100f },
                            color = MaterialTheme.colorScheme.onPrimary,
                            trackColor = MaterialTheme.colorScheme.primaryContainer,
                        )
                    }
                }
            }
        }
    }
}

@Composable
fun OutgoingAttachmentPreview(source: String, isImage: Boolean = false) {
    // The voice check is skipped when isImage is true, and a match returns before any decoding
    // starts.
    if (!isImage && isRecordedVoiceName(Uri.parse(source).lastPathSegment.orEmpty())) {
        Text(
            "Голосовое сообщение",
            style = MaterialTheme.typography.bodyMedium,
        )
        return
    }
    val context = LocalContext.current
    // Keyed by source, the flag resets whenever a different attachment is shown.
    val failed = remember(source) { mutableStateOf(false) }
    // produceState restarts when source changes. Setting value to null first keeps the previous
    // bitmap from lingering while the new decode runs.
    val bitmap by produceState<Bitmap?>(null, source) {
        value = null
        value = withContext(Dispatchers.IO) {
            // Any exception during opening or decoding becomes null, the same result as a null
            // stream or undecodable data.
            runCatching {
                context.contentResolver.openInputStream(Uri.parse(source))?.use { BitmapFactory.decodeStream(it) }
            }.getOrNull()
        }
        // failed is set only after the decode finishes, so an image keeps its spinner until then
        // and switches to the no-preview label only on a null result.
        failed.value = value == null
    }
    val preview = bitmap
    if (preview != null) {
        Image(
            bitmap = preview.asImageBitmap(),
            contentDescription = "Предпросмотр вложения",
            modifier = Modifier
                .widthIn(max = 240.dp)
                .heightIn(max = 240.dp),
            contentScale = ContentScale.Fit,
        )
    } else if (isImage) {
        if (failed.value) {
            Text("Нет превью", style = MaterialTheme.typography.bodySmall)
        } else {
            CircularProgressIndicator(modifier = Modifier.size(20.dp))
        }
    } else {
        // Non-image attachments fall back to their file name until a preview is available
        Text(
            Uri.parse(source).lastPathSegment?.substringAfterLast('/') ?: "Вложение",
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
