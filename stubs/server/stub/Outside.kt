/*
 * The stub's replacements for the two outside servers the app names by a fixed host (stub):
 * the update server https://updates.example (the manifest /android/latest.json and the
 * APK it names, once a test or StubMain publishes one) and the KLIPY GIF API https://api.klipy.com
 * with its media hosts static*.klipy.com. Both search the same few placeholder GIFs that the
 * backend's own GIF search and the KLIPY relay serve.
 */
package stub

import java.security.MessageDigest
import kotlinx.serialization.json.JsonObject
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest

/** The KLIPY app key the backend hands out in KLIPY_DIRECT mode, and the KLIPY API accepts. */
const val KLIPY_KEY = "stub-klipy-key"

/** A 1×1 GIF of one colour (0xRRGGBB). */
internal fun gif(color: Int): ByteArray {
    val head = "GIF89a".toByteArray() + byteArrayOf(1, 0, 1, 0, 0x80.toByte(), 0, 0)
    val palette = byteArrayOf((color shr 16).toByte(), (color shr 8).toByte(), color.toByte(), 0, 0, 0)
    val image = byteArrayOf(0x2C, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x44, 1, 0, 0x3B)
    return head + palette + image
}

internal class Placeholder(val n: Int, val title: String, color: Int) {
    val slug = "stub-gif-$n"
    val url = "https://static.klipy.com/ii/$slug.gif"
    val bytes = gif(color)
}

internal val placeholders = listOf(
    Placeholder(1001, "Котик машет лапой", 0xF4A261), Placeholder(1002, "Привет", 0x2A9D8F), Placeholder(1003, "Ура", 0xE76F51),
    Placeholder(1004, "Спасибо", 0x8AB17D), Placeholder(1005, "Смеюсь", 0xE9C46A), Placeholder(1006, "Танцую", 0x7B2CBF),
)

/** Placeholders whose title contains [query]; all of them for a blank query (trending). */
internal fun List<Placeholder>.matching(query: String) = filter { query.isBlank() || it.title.contains(query.trim(), true) }

/** A page in KLIPY's JSON format. */
internal fun klipyPage(query: String, page: Int, perPage: Int): JsonObject {
    val found = placeholders.matching(query)
    val from = (page - 1).coerceAtLeast(0) * perPage
    val rendition = { p: Placeholder -> j("gif" to j("url" to p.url, "size" to p.bytes.size, "width" to 1, "height" to 1)) }
    return j("result" to true, "data" to j(
        "data" to found.drop(from).take(perPage).map { j("id" to it.n, "title" to it.title, "slug" to it.slug, "file" to j("hd" to rendition(it), "sm" to rendition(it), "xs" to rendition(it))) },
        "current_page" to page, "per_page" to perPage, "has_next" to (from + perPage < found.size),
    ))
}

internal class Outside(private val s: StubServer) {
    @Volatile private var manifest: JsonObject? = null
    @Volatile private var apk: Pair<String, ByteArray>? = null

    /** [sha256] other than the APK's own makes a manifest that lies about the file. */
    fun publish(versionCode: Long, versionName: String, minSdk: Int, bytes: ByteArray, notes: String, sha256: String?) {
        val sha = sha256 ?: MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        val path = "/android/zenronor-$versionCode.apk"
        apk = path to bytes
        manifest = j("versionCode" to versionCode, "versionName" to versionName, "minSdk" to minSdk, "size" to bytes.size,
            "sha256" to sha, "url" to "https://updates.example$path", "notes" to notes)
    }

    fun updates(r: RecordedRequest): MockResponse {
        val path = r.requestUrl!!.encodedPath
        val file = apk
        return when {
            path == "/android/latest.json" -> manifest?.let { json(it) } ?: throw Fail(404, "Нет опубликованных версий")
            file != null && path == file.first -> bytes(file.second, "application/vnd.android.package-archive")
            else -> throw Fail(404, "Не найдено")
        }
    }

    /** GET /api/v1/{key}/gifs/{search|trending}?q=&page=&per_page= */
    fun klipyApi(r: RecordedRequest): MockResponse {
        val url = r.requestUrl!!
        val seg = url.pathSegments
        if (seg.size != 5 || seg[0] != "api" || seg[1] != "v1" || seg[3] != "gifs" || seg[4] !in listOf("search", "trending")) throw Fail(404, "Not found")
        if (seg[2] != KLIPY_KEY) throw Fail(401, "Invalid app key")
        val query = if (seg[4] == "trending") "" else url.queryParameter("q").orEmpty()
        return json(klipyPage(query, url.queryParameter("page")?.toIntOrNull() ?: 1, s.gifPageSize))
    }

    /** GET https://static.klipy.com/ii/{slug}.gif */
    fun media(r: RecordedRequest): MockResponse =
        placeholders.firstOrNull { it.url.substringAfter(".com") == r.requestUrl!!.encodedPath }?.let { bytes(it.bytes, "image/gif") } ?: throw Fail(404, "Not found")
}
