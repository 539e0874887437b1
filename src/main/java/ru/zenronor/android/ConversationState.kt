/*
 * Merges fetched and locally changed messages and summaries, keeping every message list unique by
 * ID and sorted ascending.
 */
package ru.zenronor.android

/**
 * Any row with the same ID is removed first, so the new copy wins.
 */
fun upsertMessage(current: List<Message>, message: Message): List<Message> =
  (current.filterNot { it.id == message.id } + message).sortedBy { it.id }

fun mergeHistory(
  fetched: List<Message>,
  current: List<Message>,
  atStart: List<Message> = emptyList(),
): List<Message> {
  val observedAtStart = atStart.associateBy { it.id }
  val replaced = current.associateBy { it.id }.toMutableMap()
  fetched.forEach { message ->
    // A fetched row is added when it is new, and replaces a local row only if that row is
    // still the one present when the request started; rows changed since then are kept.
    val observed = observedAtStart[message.id]
    // Example: local row 7 edited after the request began differs from its start snapshot, so
    // fetched row 7 is ignored; an unseen row 9 is added.
    if (!replaced.containsKey(message.id) || (observed != null && replaced[message.id] == observed)) {
      replaced[message.id] = message
    }
  }
  return replaced.values.sortedBy { it.id }
}

fun mergeSummary(fetched: Summary, current: Summary?, changed: Boolean): Summary =
  when {
    // When the summary changed locally, whichever last message has the higher ID is kept.
    !changed || current == null -> fetched
    (current.lastMessage?.id ?: 0L) >= (fetched.lastMessage?.id ?: 0L) -> current
    else -> current.copy(lastMessage = fetched.lastMessage)
  }

fun reconcileCachedTail(history: List<Message>, summary: Summary): List<Message> {
  val latest = summary.lastMessage
  val latestID = latest?.takeUnless(Message::deleted)?.id ?: 0L
  val deletedThrough = summary.deletedThrough
  return history.mapNotNull { message ->
    when {
      // The summary's copy of its last message wins over the cached row with the same ID.
      latest != null && message.id == latest.id -> latest
      // With live latest ID 5 and deletedThrough 8, undeleted rows 6 to 8 are dropped; row 9
      // stays.
      message.id > latestID && message.id <= deletedThrough && !message.deleted -> null
      else -> message
    }
  }
}
