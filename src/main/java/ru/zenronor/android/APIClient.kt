/*
 * Wraps the server's HTTP API for the Android app: JSON calls, streamed file uploads, avatar image
 * fetches and attachment downloads to disk. Each method builds its URL by appending a checked path
 * to server and runs the call through awaitBody or await. Non-2xx replies become APIException,
 * carrying the server's "error" text when the body is JSON. Uploads and downloads count bytes
 * themselves and stop at 100 MB. Calls made with an empty token send no Authorization header,
 * except in the upload, image and download methods.
 */
package ru.zenronor.android

import android.content.ContentResolver
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import java.io.File
import java.io.IOException
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okio.BufferedSink

/** HTTP-клиент к API сервера с токеном авторизации. */
class APIClient(
    val server: String,
    val token: String = "",
    val http: OkHttpClient = appHttp,
) {
    suspend fun raw(path: String, method: String = "GET", body: JsonElement? = null): String {
        // Paths must start with /api/ and contain no ".." or '#'; otherwise require throws
        // IllegalArgumentException before any request is made.
        require(path.startsWith("/api/") && !path.contains("..") && !path.contains('#'))
        val requestBody = when {
            body != null -> body.toString().toRequestBody("application/json".toMediaType())
            // OkHttp rejects POST, PUT and PATCH without a body, so an empty JSON object is sent
            // for them when body is null.
            method in listOf("POST", "PUT", "PATCH") ->
                "{}".toRequestBody("application/json".toMediaType())
            else -> null
        }
        val request = Request.Builder()
            .url(server + path)
            .method(method, requestBody)
            .header("Accept", "application/json")
        if (token.isNotEmpty()) request.header("Authorization", "Bearer $token")
        return http.newCall(request.build()).awaitBody { r ->
            val text = r.body?.string().orEmpty()
            if (!r.isSuccessful) {
                // The message is the string "error" field of a JSON reply; a non-JSON body or a
                // missing field falls back to the generic text with the status code.
                val msg = runCatching {
                    wireJson.parseToJsonElement(text).jsonObject["error"]?.jsonPrimitive?.content
                }.getOrNull() ?: "Ошибка сервера (${r.code})"
                // Only whole seconds are read, clamped to 1..3600: "7200" gives 3600, "0" gives 1,
                // and an HTTP-date gives null.
                val retry = r.header("Retry-After")?.toLongOrNull()
                    ?.coerceIn(1, 3600)?.toInt()
                throw APIException(r.code, msg, retry)
            }
            text
        }
    }

    /**
     * Inline and reified, so T is known at the call site and the raw text is decoded straight into
     * it.
     */
    suspend inline fun <reified T> request(
        path: String,
        method: String = "GET",
        body: JsonElement? = null,
    ): T = wireJson.decodeFromString(raw(path, method, body))

    // Sign-in, e-mail registration and the one-shot WebSocket ticket.
    suspend fun login(username: String, password: String): AuthResponse = request("/api/login", "POST", authenticationBody(username, password))

    suspend fun emailCapabilities(): EmailCapabilities = request("/api/auth/capabilities")

    suspend fun beginEmailRegistration(email: String, password: String): EmailReceipt = request("/api/register", "POST", emailRegistrationBody(email, password))

    suspend fun confirmEmailRegistration(receipt: EmailReceipt, code: String): AuthResponse =
        request("/api/register/confirm", "POST", obj("verificationId" to receipt.verificationId, "code" to code))

    suspend fun resendEmailRegistration(receipt: EmailReceipt): EmailReceipt =
        request("/api/register/resend", "POST", obj("verificationId" to receipt.verificationId))

    suspend fun wsTicket(): Ticket = request("/api/ws-ticket", "POST")

    suspend fun upload(
        resolver: ContentResolver,
        uri: Uri,
        progress: (Int) -> Unit = {},
    ): Attachment =
        wireJson.decodeFromString(
            uploadRaw(resolver, uri, "/api/attachments", progress),
        )

    suspend fun uploadGroupAvatar(resolver: ContentResolver, uri: Uri, group: String): Group =
        wireJson.decodeFromString(
            uploadRaw(resolver, uri, "/api/groups/$group/avatar"),
        )

    private suspend fun uploadRaw(
        resolver: ContentResolver,
        uri: Uri,
        path: String,
        progress: (Int) -> Unit = {},
    ): String {
        // A file: URI supplies a first guess at name and size. The provider query below overrides
        // them when it returns values, and size stays null when neither source knows it.
        val file = if (uri.scheme == "file") uri.path?.let(::File) else null
        var filename = file?.name ?: "Вложение"
        var size = file?.takeIf { it.isFile }?.length()
        // Имя и размер берём у контент-провайдера, если он их знает.
        resolver.query(
            uri,
            arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE),
            null,
            null,
            null,
        )?.use { c ->
            if (c.moveToFirst()) {
                c.getString(0)?.let { filename = it }
                if (!c.isNull(1)) size = c.getLong(1)
            }
        }
        // The size check applies only when a size is known; unknown sizes are limited by the byte
        // count in writeTo.
        size?.let {
            require(it <= 100L * 1024 * 1024) { "Файл не должен быть больше 100 МБ" }
        }
        // Имя без путей, переводов строк и кавычек, не длиннее 200 символов.
        val safeName = filename
            .substringAfterLast('/')
            .substringAfterLast('\\')
            .replace(Regex("[\\r\\n\"]"), "_")
            .take(200)
            .ifEmpty { "Вложение" }
        // Голосовые записи всегда отправляются как audio/mp4; иначе тип
        // берётся у провайдера или по расширению.
        val mime = when {
            // Names accepted by isRecordedVoiceName skip the lookup. Other files try the provider
            // type, then the extension, then .m4a, then octet-stream.
            isRecordedVoiceName(safeName) -> "audio/mp4"
            else -> resolver.getType(uri)
                ?: MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(safeName.substringAfterLast('.', "").lowercase())
                ?: if (safeName.endsWith(".m4a", true)) "audio/mp4"
                else "application/octet-stream"
        }
        // Тело отдаётся потоком, с отчётом о прогрессе в процентах.
        val fileBody = object : RequestBody() {
            override fun contentType() = mime.toMediaType()
            // -1 tells OkHttp the length is unknown.
            override fun contentLength() = size ?: -1L
            override fun writeTo(sink: BufferedSink) {
                // The stream is opened inside writeTo, so each write of the body reads the content
                // from the start. A null stream fails the request with IOException.
                resolver.openInputStream(uri)?.use { input ->
                    val buf = ByteArray(32 * 1024)
                    var total = 0L
                    var lastPct = -1
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        total += n
                        // Размер мог измениться после проверки — считаем байты сами.
                        if (total > 100L * 1024 * 1024) throw IOException("Файл не должен быть больше 100 МБ")
                        sink.write(buf, 0, n)
                        // Integer percent of the known size. With size 1,000,000, after 32,768
                        // bytes this gives 3. When the size is unknown it stays 0.
                        val pct = size?.takeIf { it > 0 }
                            ?.let { (100 * total / it).toInt().coerceIn(0, 100) } ?: 0
                        // Progress is reported only when the percent changes, so 0 then 100
                        // percent each fire once rather than once per 32 KB buffer.
                        if (pct != lastPct) {
                            lastPct = pct
                            progress(pct)
                        }
                    }
                } ?: throw IOException("Не удалось открыть файл")
            }
        }
        // The single multipart field is "file", and safeName is sent as its filename.
        return http.newCall(
            Request.Builder()
                .url(server + path)
                .header("Authorization", "Bearer $token")
                .post(
                    MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("file", safeName, fileBody)
                        .build(),
                )
                .build(),
        ).awaitBody { r ->
            val text = r.body?.string().orEmpty()
            // Same error parsing as raw, but the fallback text carries no status code and no
            // Retry-After is read.
            if (!r.isSuccessful) {
                val msg = runCatching {
                    wireJson.parseToJsonElement(text).jsonObject["error"]?.jsonPrimitive?.content
                }.getOrNull() ?: "Не удалось загрузить файл"
                throw APIException(r.code, msg)
            }
            text
        }
    }

    suspend fun image(path: String): ByteArray {
        // Only these two avatar path shapes are accepted. Any other path throws
        // IllegalArgumentException.
        require(path.matches(Regex("/api/avatars/[a-f0-9]{48}|/api/groups/g_[a-f0-9]{48}/avatar")))
        val request = Request.Builder()
            .url(server + path)
            .header("Authorization", "Bearer $token")
            .build()
        return http.newCall(request).awaitBody { r ->
            if (!r.isSuccessful) throw APIException(r.code, "Аватар недоступен")
            // A missing body yields an empty array rather than an error.
            r.body?.bytes() ?: ByteArray(0)
        }
    }

    /**
     * Потоковое скачивание вложения в файл без буферизации в памяти.
     * Редирект 307/308 допускается только на разрешённый адрес медиа
     * и выполняется без авторизации.
     */
    suspend fun downloadTo(id: String, file: File) {
        // id must be exactly 48 lowercase hex characters.
        require(id.matches(Regex("[a-f0-9]{48}")))
        var response = http.newCall(
            Request.Builder()
                .url(server + "/api/attachments/" + id)
                .header("Authorization", "Bearer $token")
                .build(),
        ).await()
        if (response.code == 307 || response.code == 308) {
            val location = response.header("Location").orEmpty()
            // The redirect response is closed before the second call. The Location must pass
            // allowedKlipyMedia, and the new request carries no Authorization header.
            response.close()
            require(allowedKlipyMedia(location)) { "Недопустимый адрес вложения" }
            response = http.newCall(Request.Builder().url(location).build()).await()
        }
        response.use { r ->
            if (!r.isSuccessful) throw APIException(r.code, "Не удалось открыть вложение")
            // Пишем во временный файл и сами считаем байты: заявленной
            // длине не доверяем.
            val part = File(file.parentFile, file.name + ".partial")
            try {
                (r.body ?: throw IOException("Пустой файл"))
                    .apply { require(contentLength() <= 100L * 1024 * 1024) { "Файл слишком большой" } }
                    .byteStream().use { input ->
                        part.outputStream().use { out ->
                            val buf = ByteArray(32 * 1024)
                            var total = 0L
                            while (true) {
                                val n = input.read(buf)
                                if (n < 0) break
                                total += n
                                if (total > 100L * 1024 * 1024) throw IOException("Файл слишком большой")
                                out.write(buf, 0, n)
                            }
                        }
                    }
                if (!part.renameTo(file)) throw IOException("Не удалось сохранить файл")
            } catch (e: Throwable) {
                part.delete()
                throw e
            }
        }
    }
}
