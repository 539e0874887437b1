/*
 * Searches GIFs and downloads their previews, choosing a backend from a provider description that
 * the server returns on the first search and that is then cached. Non-KLIPY providers are searched
 * through the server's own GIF endpoint; for KLIPY, results come through the server relay or
 * straight from the KLIPY API, and `attribution` is set to match the source. Direct downloads go
 * through boundedGet, which caps the body size.
 */
package ru.zenronor.android

import java.io.ByteArrayOutputStream
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Request

class NativeGIFAPI(private val api: APIClient) {
    /**
     * Filled on the first search and never reassigned, so later searches reuse it.
     */
    private var provider: JsonObject? = null
    /**
     * Stays "GIF" until a search has checked the provider.
     */
    var attribution: String = "GIF"
        private set

    suspend fun search(query: String, offset: Int = 0): NativeGIFPage {
        val info = provider ?: wireJson.decodeFromString(
            JsonObject.serializer(),
            api.raw("/api/gifs/provider?relay=1", "GET", null),
        ).also { provider = it }
        val q = query.trim().take(80)
        val encoded = URLEncoder.encode(q, "UTF-8")
        if (info["provider"]?.jsonPrimitive?.content != "KLIPY") {
            attribution = "GIF · Wikimedia Commons"
            return wireJson.decodeFromString(
                NativeGIFPage.serializer(),
                api.raw("/api/gifs?q=$encoded&offset=$offset", "GET", null),
            )
        }
        attribution = "Powered by KLIPY"
        val relay = info["proxy"]?.jsonPrimitive?.booleanOrNull == true
        if (relay) {
            return decodeKlipyGIF(api.raw("/api/gifs/klipy/search?q=$encoded&offset=$offset"), offset, relay)
        }
        // `!!` throws when a non-relayed provider has no appKey; the regex keeps the key from
        // changing the URL path.
        val key = info["appKey"]!!.jsonPrimitive.content
        require(key.matches(Regex("[a-zA-Z0-9_-]+")))
        val mode = if (q.isEmpty()) "trending" else "search"
        // Offsets map to 24-item pages, so offset 48 gives page 48/24+1 = 3; an empty query uses
        // the trending endpoint.
        val url = "https://api.klipy.com/api/v1/$key/gifs/$mode?page=${offset / 24 + 1}&per_page=24&locale=ru&format_filter=gif&q=$encoded"
        val request = Request.Builder()
            .url(url)
            .header("Accept", "application/json")
            .header("User-Agent", "Mozilla/5.0 (compatible; Zenronor-Android/0.1)")
            .build()
        val body = boundedGet(request, 2 * 1024 * 1024).decodeToString()
        return decodeKlipyGIF(body, offset, relay)
    }

    suspend fun preview(item: NativeGIF): ByteArray {
        // Server-relative paths get the server base and bearer token; other URLs must pass
        // allowedKlipyMedia and are fetched without credentials.
        val request = if (item.previewURL.startsWith("/api/gifs/")) {
            Request.Builder()
                .url(api.server + item.previewURL)
                .header("Authorization", "Bearer ${api.token}")
                .build()
        } else {
            require(allowedKlipyMedia(item.previewURL))
            Request.Builder().url(item.previewURL).build()
        }
        return boundedGet(request, 4 * 1024 * 1024)
    }

    // Downloads the response body, failing once it would exceed `maximum` bytes.
    private suspend fun boundedGet(request: Request, maximum: Int): ByteArray =
        withContext(Dispatchers.IO) {
            api.http.newCall(request).await().use { response ->
                if (!response.isSuccessful) {
                    // A 429 status gets a "wait before searching again" message, and any other
                    // failure a generic load error.
                    throw APIException(
                        response.code,
                        if (response.code == 429) "Подождите перед следующим поиском GIF" else "Не удалось загрузить GIF",
                    )
                }
                val body = response.body ?: error("No body")
                // An unknown length reads as -1 and passes, so the loop check below enforces the
                // limit while streaming.
                require(body.contentLength() <= maximum)
                val output = ByteArrayOutputStream()
                body.byteStream().use { input ->
                    val buffer = ByteArray(32 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        require(output.size() + read <= maximum)
                        output.write(buffer, 0, read)
                    }
                }
                output.toByteArray()
            }
        }
}
