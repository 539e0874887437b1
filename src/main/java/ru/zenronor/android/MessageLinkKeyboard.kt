/*
 * Builds one list, sorted by start offset, from URL annotations that safeMessageURL accepts and
 * from MENTION annotations prefixed with "mention:". An index that Compose observes selects among
 * them, with -1 meaning none, and activate hands the selected url to the caller.
 */
package ru.zenronor.android

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.AnnotatedString

/** Hardware-keyboard navigation over the web and mention links of a message. */
class MessageLinkKeyboard(source: AnnotatedString) {
  val links = buildList {
    addAll(source.getStringAnnotations("URL", 0, source.length).mapNotNull { range ->
      safeMessageURL(range.item)?.let { KeyboardMessageLink(range.start, range.end, it) }
    })
    addAll(source.getStringAnnotations("MENTION", 0, source.length).map { range ->
      KeyboardMessageLink(range.start, range.end, "mention:${range.item}")
    })
  }.sortedBy { it.start }
  var index by mutableIntStateOf(-1)
    private set

  val selected: KeyboardMessageLink? get() = links.getOrNull(index)
  fun focus() { if (links.isNotEmpty() && index !in links.indices) index = 0 }
  fun blur() { index = -1 }
  fun move(delta: Int) {
    // From -1, move(1) on three links selects index 1, because -1 is first raised to 0; move(-1)
    // from index 0 wraps to 2 through mod.
    if (links.isNotEmpty()) index = (index.coerceAtLeast(0) + delta).mod(links.size)
  }

  fun activate(open: (String) -> Unit): Boolean =
    selected?.let { open(it.url); true } ?: false
}
