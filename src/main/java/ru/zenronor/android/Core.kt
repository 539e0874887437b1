/*
 * The plumbing that every part of the app shares: the JSON object builder for request bodies and
 * socket messages, the HTTP error that non-2xx replies become, suspending OkHttp calls that cancel
 * with their coroutine, the one shared OkHttpClient (REST and WebSocket), the app's key-value store
 * for the session and drafts, and the text shown for a failure.
 */
package ru.zenronor.android

import android.content.Context
import java.io.IOException
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Response

/** JSON value of a Kotlin value: strings, numbers, booleans, null, JSON, lists and maps. */
private fun jsonValue(value: Any?): JsonElement = when (value) {
    null -> JsonNull
    is JsonElement -> value
    is String -> JsonPrimitive(value)
    is Number -> JsonPrimitive(value)
    is Boolean -> JsonPrimitive(value)
    is Iterable<*> -> JsonArray(value.map(::jsonValue))
    is Map<*, *> -> JsonObject(value.entries.associate { it.key.toString() to jsonValue(it.value) })
    else -> JsonPrimitive(value.toString())
}

/** Builds a JSON object from key-value pairs, in order. */
fun obj(vararg fields: Pair<String, Any?>): JsonObject = JsonObject(fields.associate { it.first to jsonValue(it.second) })

/** A non-2xx reply of the server: its status, its "error" text and its Retry-After in seconds. */
class APIException(val status: Int, message: String, val retryAfterSeconds: Int? = null) : IOException(message)

/** Runs the call and returns its response; cancelling the coroutine cancels the call. */
suspend fun Call.await(): Response = suspendCancellableCoroutine { continuation ->
    continuation.invokeOnCancellation { runCatching { cancel() } }
    enqueue(object : Callback {
        override fun onResponse(call: Call, response: Response) {
            if (continuation.isActive) continuation.resume(response) else response.close()
        }
        override fun onFailure(call: Call, e: IOException) {
            if (continuation.isActive) continuation.resumeWithException(e)
        }
    })
}

/** Runs the call, reads its response with [read] and closes it. */
suspend fun <T> Call.awaitBody(read: (Response) -> T): T = await().use(read)

/** The app's one HTTP client: REST calls, downloads and the WebSocket (pinged so a dead link is noticed). */
val appHttp: OkHttpClient = OkHttpClient.Builder()
    .connectTimeout(15, TimeUnit.SECONDS)
    .pingInterval(20, TimeUnit.SECONDS)
    .build()

/** The app's private key-value store: the session, the device id, drafts, queues and the cache. */
class SecureStore(context: Context) {
    private val prefs = context.getSharedPreferences("secure-store", Context.MODE_PRIVATE)

    fun get(key: String): String? = prefs.getString(key, null)

    /** Stores [value] under [key]; null removes the key. */
    fun put(key: String, value: String?) {
        prefs.edit().apply { if (value == null) remove(key) else putString(key, value) }.apply()
    }

    fun session(): Session? = get("session")?.let { runCatching { wireJson.decodeFromString(Session.serializer(), it) }.getOrNull() }

    fun save(session: Session?) = put("session", session?.let { wireJson.encodeToString(Session.serializer(), it) })

    /** A random id made once for this installation. */
    fun deviceID(): String = get("deviceID") ?: UUID.randomUUID().toString().also { put("deviceID", it) }
}

/** The text shown for a failure: the server's own message, or a plain one for a lost connection. */
fun Throwable.friendlyMessage(): String = when (this) {
    is APIException -> message ?: "Ошибка сервера ($status)"
    is IOException -> "Нет связи с Клювиком"
    else -> message ?: "Что-то пошло не так"
}
