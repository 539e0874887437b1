/*
 * Prepares conversations for display: detects voice attachments, keys pins per server and user,
 * and sorts searchable targets whose previews take the newer of the summary and the loaded
 * history.
 */
package ru.zenronor.android

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * && binds tighter than ||, so the name check applies only to video/mp4 and octet-stream; other
 * audio types and application/ogg need no name.
 */
fun Attachment.isVoiceAudio(): Boolean = mime.startsWith("audio/") || mime == "application/ogg" || mime in setOf("video/mp4", "application/octet-stream") && isRecordedVoiceName(name)

fun isRecordedVoiceName(name: String): Boolean = name.equals("Голосовое сообщение.m4a", true) || name.startsWith("voice-") && name.endsWith(".m4a", true)

fun conversationPinsKey(server: String, userID: String): String = "pinnedChats.$server#$userID"

fun latestChatEvent(summary: Message?, history: List<Message>): Message? {
  val latestHistory = history.lastOrNull { !it.deleted }
  // Example: summary ID 10 and newest live history ID 12 returns the history row; a null or
  // deleted summary also falls back to it.
  if (summary == null || summary.deleted || (latestHistory?.id ?: 0L) >= summary.id) return latestHistory
  // A loaded tombstone for the summary's message means it was deleted, so fall back to the history.
  return if (history.any { message -> message.id == summary.id && message.deleted }) latestHistory else summary
}

fun conversationTargets(
  contacts: List<Contact>,
  groups: List<Group>,
  summaries: Map<String, Summary>,
  query: String = "",
  pins: Set<String> = emptySet(),
  activePeer: String? = null,
  histories: Map<String, List<Message>> = emptyMap(),
): List<ConversationTarget> {
  fun previewSummary(peer: String): Summary? {
    val summary = summaries[peer]
    val lastMessage = latestChatEvent(summary?.lastMessage, histories[peer].orEmpty())
    // Keeps the summary if it already holds that event, else copies it (or an empty Summary) with
    // the newer message.
    return if (lastMessage == summary?.lastMessage) summary else (summary ?: Summary(peer)).copy(lastMessage = lastMessage)
  }
  // One leading @ is dropped, so "@abc" matches username "abc".
  val normalized = query.trim().removePrefix("@").lowercase()
  val contactTargets = contacts.filter { it.status == "friend" }.map { ConversationTarget(it.id, it.name, it.username, contact = it, summary = previewSummary(it.id)) }
  val groupTargets = groups.map { ConversationTarget(it.id, it.name, group = it, summary = previewSummary(it.id)) }
  // Pinned first, then the active peer, then newest message ID, then name and ID.
  return (contactTargets + groupTargets)
      .filter { normalized.isEmpty() || listOf(it.name, it.username ?: "", it.preview).any { value -> value.lowercase().contains(normalized) } }
      .sortedWith(compareByDescending<ConversationTarget> { it.id in pins }.thenByDescending { it.id == activePeer }.thenByDescending { it.summary?.lastMessage?.id ?: 0L }.thenBy { it.name.lowercase() }.thenBy { it.id })
}

/**
 * Unparseable input gives an empty string; today shows HH:mm, the previous local day a fixed
 * label, older dates dd.MM.
 */
fun conversationTime(raw: String, now: Instant = Instant.now(), zone: ZoneId = ZoneId.systemDefault()): String = runCatching {
  val value = Instant.parse(raw).atZone(zone)
  val today = now.atZone(zone).toLocalDate()
  when (value.toLocalDate()) {
    today -> value.format(DateTimeFormatter.ofPattern("HH:mm"))
    today.minusDays(1) -> "Вчера"
    else -> value.format(DateTimeFormatter.ofPattern("dd.MM"))
  }
}.getOrDefault("")
