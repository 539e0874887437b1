/*
 * The rules of the shared core: an error reply becoming an APIException, the strict decoding of a
 * live message event, and Models.kt's peer id, login, draft key and server address checks.
 */
package ru.zenronor.android

import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * The tests below drive the core through its public functions only, with no Android runtime: a
 * MockWebServer for the HTTP error path and plain strings for the rest.
 */
class CoreRulesTest {
    @Test
    fun errorReplyBecomesAPIException() = MockWebServer().use { server ->
        server.enqueue(MockResponse().setResponseCode(429).setHeader("Retry-After", "7200").setBody("""{"error":"Подождите"}"""))
        // The second reply gives Retry-After as an HTTP date and an HTML body, so neither can be
        // read as a number or as JSON. The asserts below expect the generic "Ошибка сервера (502)"
        // message and a null delay.
        server.enqueue(MockResponse().setResponseCode(502).setHeader("Retry-After", "Wed, 21 Oct 2015 07:28:00 GMT").setBody("<html>"))
        // The base address is passed without its trailing slash, since the paths given to raw,
        // such as "/api/me", start with one.
        val client = APIClient(server.url("/").toString().trimEnd('/'))
        // MockWebServer answers in enqueue order, so this first call gets the 429 and the next one
        // gets the 502. A 7200-second header must come out as 3600, so the client does not pass
        // the header's value through unchanged.
        val limited = assertThrows(APIException::class.java) { runBlocking { client.raw("/api/me") } }
        assertEquals(429, limited.status)
        assertEquals("Подождите", limited.message)
        assertEquals(3600, limited.retryAfterSeconds)
        val broken = assertThrows(APIException::class.java) { runBlocking { client.raw("/api/me") } }
        assertEquals("Ошибка сервера (502)", broken.message)
        assertNull(broken.retryAfterSeconds)
    }

    private val event = """{"id":7,"userId":"u_1","peerId":"u_2","text":"привет","createdAt":"2025-01-02T03:04:05Z",
        "edited":false,"deleted":false,"newMessage":true,"attachments":[{"id":"${"a".repeat(48)}","name":"a.png","mime":"image/png","size":3}],
        "reactions":[{"emoji":"🔥","users":["u_2"]}]}"""

    /**
     * A malformed event gives null from decodeMessageEvent rather than an exception, which is why
     * the asserts below compare against null.
     */
    private fun decode(text: String) = decodeMessageEvent(Json.parseToJsonElement(text))

    @Test
    fun messageEventIsDecodedOnlyWhenWellFormed() {
        val message = decode(event)!!
        assertEquals(7L, message.id)
        assertEquals("a".repeat(48), message.attachments.single().id)
        assertEquals("🔥", message.reactions.single().emoji)
        // Each variant breaks one thing: the id becomes a string, "edited" is left out, or a
        // reaction loses its emoji. Every one must give null, so field types and required fields
        // are checked even inside the nested reaction list.
        assertNull(decode(event.replace("\"id\":7", "\"id\":\"7\"")))
        assertNull(decode(event.replace("\"edited\":false,", "")))
        assertNull(decode(event.replace("\"emoji\":\"🔥\",", "")))
        assertNull(decodeMessageEvent(JsonObject(emptyMap())))
    }

    @Test
    fun idsLoginsDraftKeysAndServerAddresses() {
        // "0f".repeat(24) puts 48 lowercase hex digits after the u_ or g_ prefix.
        assertTrue(validPeer("u_" + "0f".repeat(24)) && validPeer("g_" + "0f".repeat(24)))
        assertFalse(validPeer("") || validPeer("u 1") || validPeer("../x"))
        // exactLogin trims the spaces, drops the leading @ and lowercases the rest: " @Alice.B "
        // gives "alice.b". A two-letter login and one with inner spaces give null.
        assertEquals("alice.b", exactLogin(" @Alice.B "))
        assertNull(exactLogin("ab"))
        assertNull(exactLogin("a b c"))
        // ("ab", "c") and ("a", "bc") would join to the same "abc", so the differing keys show the
        // parts stay apart. The key is "draft-" followed by 64 lowercase hex digits.
        val key = draftKey("https://s", "ab", "c")
        assertTrue(key.matches(Regex("draft-[0-9a-f]{64}")))
        assertNotEquals(key, draftKey("https://s", "a", "bc"))
        // The surrounding spaces and the trailing slash are removed, and the port is kept.
        assertEquals("https://host.example:8443", validatedServer(" https://host.example:8443/ "))
        // Plain http, a path, a query and user info are each refused with
        // IllegalArgumentException.
        for (bad in listOf("http://host.example", "https://host.example/api", "https://host.example?x=1", "https://u@host.example")) {
            assertThrows(IllegalArgumentException::class.java) { validatedServer(bad) }
        }
    }
}
