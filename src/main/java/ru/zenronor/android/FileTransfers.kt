/*
 * Uploads a local file as a multipart form to the attachments endpoint with the bearer token and
 * decodes the reply into an Attachment. Name and MIME type are sanitized first; a failed status
 * raises APIException carrying the server's error field when parseable.
 */
package ru.zenronor.android

import java.io.File
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody

suspend fun APIClient.uploadCopiedAttachment(file: File, name: String, mime: String): Attachment {
    // Only nonempty files up to 104,857,600 bytes (100 MiB) pass; others throw
    // IllegalArgumentException before any request.
    require(file.length() in 1L..104_857_600L)
    // Keep only the last path segment and strip characters that would break the Content-Disposition header
    val cleanName = name.substringAfterLast('/').substringAfterLast('\\')
        .replace(Regex("""[\r\n"]"""), "_").take(200).ifEmpty { "Вложение" }
    // Fall back to a generic type when the given MIME type is malformed
    val contentType = mime.takeIf { Regex("""[A-Za-z0-9!#${'$'}&^_.+-]+/[A-Za-z0-9!#${'$'}&^_.+-]+""").matches(it) }
        ?: "application/octet-stream"
    val body = MultipartBody.Builder().setType(MultipartBody.FORM)
        .addFormDataPart("file", cleanName, file.asRequestBody(contentType.toMediaType())).build()
    val request = Request.Builder().url("$server/api/attachments")
        .header("Authorization", "Bearer $token").post(body).build()
    http.newCall(request).await().use { response ->
        val text = response.body?.string().orEmpty()
        // Any parse failure or missing error field falls back to the Russian default message.
        if (!response.isSuccessful) throw APIException(response.code, runCatching {
            wireJson.parseToJsonElement(text).jsonObject["error"]?.jsonPrimitive?.content
        }.getOrNull() ?: "Не удалось переслать вложение")
        return wireJson.decodeFromString(text)
    }
}

// Downloads an attachment into file, so a forward can upload it again as a new attachment.
internal suspend fun forwardCopy(client: APIClient, attachment: Attachment, file: File) = client.downloadTo(attachment.id, file)
