/*
 * Validates and searches an emoji list, and turns a GIF search response into a page of NativeGIF
 * items plus the request path and body that attaches one. decodeKlipyGIF runs each item through
 * gifImportRequest, so it keeps only items that could later be attached.
 */
package ru.zenronor.android

import android.content.Context
import java.net.URI
import java.net.URLEncoder
import java.util.Locale
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

internal fun decodeNativeEmoji(data: String): List<NativeEmojiEntry> {
    val document = wireJson.decodeFromString<NativeEmojiDocument>(data)
    val glyphs = document.items.flatMap { listOf(it.glyph) + it.variants }
    // Any failed check rejects the whole document: the version must be 1, there must be 1 to 5000
    // items, glyphs and variants must be unique overall with at most 10000 of them, and each must
    // be 1 to 128 UTF-8 bytes.
    require(document.formatVersion == 1 && document.items.size in 1..5000 && glyphs.distinct().size == glyphs.size && glyphs.size <= 10000 && glyphs.all { it.toByteArray().size in 1..128 })
    return document.items
}

// The emoji picker's data: the bundled assets/emoji.json document, validated by decodeNativeEmoji.
internal fun loadEmojis(context: Context): List<NativeEmojiEntry> =
    context.assets.open("emoji.json").bufferedReader().use { decodeNativeEmoji(it.readText()) }

internal fun searchNativeEmoji(items: List<NativeEmojiEntry>, query: String): List<NativeEmojiEntry> {
    val normal = query.trim().lowercase(Locale.ROOT).replace('ё', 'е')
    // Both sides are lowercased and ё is folded to е, so a query matches any substring of name,
    // keywords or glyph; a blank query returns everything.
    return if (normal.isEmpty()) items else items.filter { "${it.name} ${it.keywords} ${it.glyph}".lowercase(Locale.ROOT).replace('ё', 'е').contains(normal) }
}

internal fun allowedKlipyMedia(raw: String): Boolean {
    val uri = runCatching { URI(raw) }.getOrNull() ?: return false
    // A port of -1 means none was given, so even an explicit :443 fails.
    return uri.scheme == "https" && uri.host in listOf("static.klipy.com", "static1.klipy.com", "static2.klipy.com") && uri.userInfo == null && uri.port == -1 && uri.fragment == null && uri.path.startsWith("/ii/") && uri.path.endsWith(".gif", true) && ".." !in uri.path
}

internal fun gifImportRequest(item: NativeGIF): Pair<String, JsonObject> {
    if (item.remoteURL != null) {
        require(allowedKlipyMedia(item.remoteURL) && item.slug?.matches(Regex("[a-zA-Z0-9_-]{1,200}")) == true && item.size in 0L..(25L * 1024 * 1024))
        return "/api/gifs/klipy/attach" to obj("slug" to item.slug, "url" to item.remoteURL, "title" to item.title, "size" to item.size)
    }
    // Items without a remote URL attach by id, "commons-" plus digits.
    require(item.id.matches(Regex("commons-[0-9]+")))
    return "/api/gifs/attach" to obj("id" to item.id)
}

internal fun decodeKlipyGIF(data: String, offset: Int, proxy: Boolean): NativeGIFPage {
    val root = wireJson.parseToJsonElement(data).jsonObject
    require(root["result"]?.jsonPrimitive?.booleanOrNull == true)
    val page = root["data"]!!.jsonObject
    val items = page["data"]!!.jsonArray.take(30).mapNotNull {
        // A missing field or failed check drops only this item.
        runCatching {
            val item = it.jsonObject
            val file = item["file"]!!.jsonObject
            // The "gif" rendition of the given size, or null if that size is absent
            fun gif(key: String) = file[key]?.jsonObject?.get("gif")?.jsonObject
            val source = gif("hd") ?: gif("md") ?: gif("sm") ?: error("No media")
            val thumb = gif("xs") ?: gif("sm") ?: source
            val full = source["url"]!!.jsonPrimitive.content
            val small = thumb["url"]!!.jsonPrimitive.content
            require(allowedKlipyMedia(full) && allowedKlipyMedia(small))
            // With proxy on, only the thumbnail goes through the preview endpoint, URL-encoded.
            val value = NativeGIF("klipy-${item["id"]!!.jsonPrimitive.content}", item["title"]?.jsonPrimitive?.content ?: "GIF", if (proxy) "/api/gifs/klipy/preview?url=${URLEncoder.encode(small, "UTF-8")}" else small, full, item["slug"]!!.jsonPrimitive.content, source["size"]?.jsonPrimitive?.longOrNull ?: 0L)
            gifImportRequest(value)
            value
        }.getOrNull()
    }
    val hasNext = page["has_next"]?.jsonPrimitive?.booleanOrNull == true
    // Steps of 24, e.g. offset 30 gives (1+1)*24 = 48; -1 marks the last page.
    val nextOffset = if (hasNext) ((offset / 24) + 1) * 24 else -1
    return NativeGIFPage(items, nextOffset)
}
