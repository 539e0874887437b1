/*
 * Keeps client event state for one scope: seen message ids, the latest revision per id, and closed
 * ids. Binding a new scope clears everything.
 */
package ru.zenronor.android

class ClientEventLedger {
    private var scope = ""
    private val messages = mutableSetOf<Long>()
    private val revisions = mutableMapOf<String, Long>()
    private val closed = mutableSetOf<String>()

    fun bind(next: String): Boolean {
        if (next == scope) return false
        reset()
        scope = next
        return true
    }

    fun reset() {
        scope = ""
        messages.clear()
        revisions.clear()
        closed.clear()
    }

    fun rememberMessage(id: Long) {
        messages += id
    }

    fun observeMessage(id: Long): Boolean = messages.add(id)

    fun acceptRevision(id: String, revision: Long): Boolean {
        val current = revisions[id]
        // Older revisions are always rejected, and a closed id also rejects an equal one: with
        // current 5 and closed, 5 fails, while 6 passes and reopens the id.
        if (current != null && (revision < current || id in closed && revision <= current)) return false
        revisions[id] = revision
        closed -= id
        return true
    }

    fun closePreview(id: String?) {
        if (id == null) closed += revisions.keys
        else if (id in revisions) closed += id
    }
}
