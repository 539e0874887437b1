/*
 * Top-level helpers for a messaging client: a shared JSON configuration, server address and
 * identifier checks, draft-key hashing, and strict decoders for incoming message and
 * elsewhere-call events. The decoders check the raw JSON shape field by field and only then hand
 * the element to the serializer, turning any failure into null. Small decision functions combine
 * boolean flags into alert, notification and transfer outcomes.
 */
package ru.zenronor.android

import java.net.URI
import java.security.MessageDigest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.longOrNull

/**
 * Unknown server fields are skipped, and coerceInputValues lets a null or unknown value fall back
 * to a property's default where one exists.
 */
val wireJson = Json { ignoreUnknownKeys = true; encodeDefaults = true; coerceInputValues = true }
fun authenticationBody(username: String, password: String): JsonObject = obj("username" to username.trim(), "password" to password)
fun validatedServer(raw: String): String { val c = URI(raw.trim().trimEnd('/')); require(c.scheme == "https" && !c.host.isNullOrBlank() && c.userInfo == null && c.rawQuery == null && c.rawFragment == null && (c.path == null || c.path.isEmpty())) { "Сервер должен быть HTTPS-адресом без пути и параметров" }; return c.toASCIIString().trimEnd('/') }
/**
 * NUL separators keep ("ab", "c") apart from ("a", "bc"). The result is "draft-" followed by 64
 * lowercase hex digits.
 */
fun draftKey(server: String, userID: String, peerID: String): String = "draft-" + MessageDigest.getInstance("SHA-256").digest((server + "\u0000" + userID + "\u0000" + peerID).toByteArray()).joinToString("") { "%02x".format(it) }
fun validPeer(peer: String): Boolean = peer.matches(Regex("[A-Za-z0-9_-]{1,128}"))
fun exactLogin(raw: String): String? = raw.trim().removePrefix("@").lowercase().takeIf { it.matches(Regex("[a-z0-9_.-]{3,32}")) }

/**
 * A peer is readable if a contact with that id has status "friend", or if any group has that id.
 */
fun canReadPeer(peer: String, contacts: List<Contact>, groups: List<Group>): Boolean = contacts.any { it.id == peer && it.status == "friend" } || groups.any { it.id == peer }

/**
 * The old submission is reused only when text, URIs and replyTo all match and its age is from 0 to
 * exactly 82,800,000 ms (23 hours). Created at 1000 with now at 82,801,000, it is reused; one
 * millisecond later it is not. A negative age, when the clock has moved back, also rejects it.
 */
fun reusableSubmission(old: StoredSubmission?, text: String, uris: List<String>, now: Long = System.currentTimeMillis(), replyTo: Long = 0): StoredSubmission? =
    old?.takeIf { it.text == text && it.uris == uris && it.message.replyTo == replyTo && now - it.created in 0 until 60 * 60 * 23 * 1000 + 1 }

// Checks the raw event shape before decoding; any mismatch yields null.
fun decodeMessageEvent(data: JsonElement): Message? = runCatching {
    val eventObject = data as JsonObject
    require(hasNonEmptyString(eventObject, "userId") && hasNonEmptyString(eventObject, "peerId"))
    require(eventObject["text"]?.jsonPrimitive?.isString == true)
    require(eventObject["createdAt"]?.jsonPrimitive?.isString == true)
    // Both keys must be present as unquoted booleans, so the quoted string "true" fails.
    listOf("edited", "deleted").forEach { key -> val value = eventObject[key]?.jsonPrimitive; require(value != null && !value.isString && value.booleanOrNull != null) }
    val identifier = eventObject["id"]!!.jsonPrimitive
    // The id must be an unquoted integer from 1 to 2^53−1. A fractional value makes long throw,
    // and runCatching turns that into null.
    require(!identifier.isString && identifier.long in 1 until (1L shl 53))
    listOf("attachments", "reactions").forEach { key -> val value = eventObject[key]; require(value == null || value is JsonNull || value is JsonArray) }
    listOf("pinned", "newMessage").forEach { key -> require(eventObject.optionalMatches(key) { value -> value is JsonPrimitive && !value.isString && value.booleanOrNull != null }) }
    listOf("replyTo", "callDuration", "pendingDeleteUntil", "serverTime").forEach { key -> require(eventObject.optionalMatches(key, ::isIntegerPrimitive)) }
    listOf("callEvent", "callStartedAt", "eventId").forEach { key -> require(eventObject.optionalMatches(key) { value -> value is JsonPrimitive && value.isString }) }
    (eventObject["attachments"] as? JsonArray)?.forEach { element ->
        val attachment = element as JsonObject
        require(attachment["id"]?.jsonPrimitive?.let { it.isString && it.content.isNotEmpty() } == true)
        listOf("name", "mime").forEach { key -> require(attachment[key]?.jsonPrimitive?.isString == true) }
        require(isIntegerPrimitive(attachment["size"]))
        listOf("remoteURL", "sourceURL", "attribution").forEach { key -> val value = attachment[key]; require(value == null || value is JsonNull || (value is JsonPrimitive && value.isString)) }
    }
    (eventObject["reactions"] as? JsonArray)?.forEach { element ->
        val reaction = element as JsonObject
        require(reaction["emoji"]?.jsonPrimitive?.let { it.isString && it.content.isNotEmpty() } == true)
        val users = reaction["users"] as? JsonArray
        require(users != null && users.all { it is JsonPrimitive && it.isString && it.content.isNotEmpty() })
    }
    // Cast failures, !! and require all throw inside runCatching, so every rejection becomes null.
    wireJson.decodeFromJsonElement(Message.serializer(), data)
}.getOrNull()

private fun hasNonEmptyString(obj: JsonObject, key: String): Boolean = obj[key]?.jsonPrimitive?.let { it.isString && it.content.isNotEmpty() } == true

// Non-negative integer that fits in a JSON-safe range (below 2^53).
private fun isIntegerPrimitive(value: JsonElement?): Boolean = value is JsonPrimitive && !value.isString && value.longOrNull?.let { it in 0 until (1L shl 53) } == true

/**
 * A missing key or an explicit JSON null counts as a match.
 */
private fun JsonObject.optionalMatches(key: String, predicate: (JsonElement) -> Boolean): Boolean = this[key]?.let { it is JsonNull || predicate(it) } ?: true

fun decodeElsewhere(data: JsonElement): Elsewhere? = runCatching {
    // Unlike message ids, a revision of 0 is accepted.
    val revision = (data as JsonObject)["revision"]!!.jsonPrimitive
    require(!revision.isString && revision.long in 0 until (1L shl 53))
    wireJson.decodeFromJsonElement(Elsewhere.serializer(), data).also { require(it.call.id.isNotEmpty()) }
}.getOrNull()

/**
 * An alert is raised only for the first delivery of a new, non-deleted, non-system message from
 * someone else. A notification additionally needs the user not to be reading.
 */
fun messageEventDecision(newMessage: Boolean, first: Boolean, own: Boolean, deleted: Boolean, system: Boolean, reading: Boolean): MessageEventDecision {
    val alert = newMessage && first && !own && !deleted && !system
    return MessageEventDecision(alert, alert && !reading)
}

fun mayTransfer(elsewhere: Elsewhere?, localCall: ServerCall?, microphoneGranted: Boolean, connected: Boolean): Boolean = elsewhere != null && localCall == null && microphoneGranted && connected
