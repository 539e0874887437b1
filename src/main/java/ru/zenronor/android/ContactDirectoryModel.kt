/*
 * Builds the friend-only contact directory, narrowed by an optional query over name, username and
 * "@username", ordered by name then ID, and maps raw presence strings to DirectoryPresence.
 */
package ru.zenronor.android

import java.text.Collator
import java.text.Normalizer
import java.util.Locale

/**
 * Matching ignores case; null or any other value becomes OFFLINE.
 */
internal fun visibleDirectoryPresence(value: String?): DirectoryPresence =
  when (value?.lowercase()) {
    "online" -> DirectoryPresence.ONLINE
    "dnd" -> DirectoryPresence.DND
    else -> DirectoryPresence.OFFLINE
  }

private fun directoryText(value: String): String = Normalizer.normalize(value, Normalizer.Form.NFC).lowercase()

fun contactDirectoryPeople(contacts: List<Contact>, query: String = ""): List<Contact> {
  val terms = directoryText(query.trim())
  // PRIMARY strength makes the name order ignore case and accents.
  val collator = Collator.getInstance(Locale("ru")).apply { strength = Collator.PRIMARY }
  return contacts
      .asSequence()
      .filter { it.status == "friend" }
      .filter { contact ->
        terms.isEmpty() || listOf(contact.name, contact.username, "@${contact.username}").any { directoryText(it).contains(terms) }
      }
      .sortedWith(compareBy(collator, Contact::name).thenBy(Contact::id))
      .toList()
}
