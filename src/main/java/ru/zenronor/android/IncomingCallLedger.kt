/*
 * Holds at most one pending incoming call offer and recently closed offer keys, each mapped to
 * when it may be reused, so a closed offer cannot return. The constructor restores
 * IncomingCallMemory and snapshot exports it; offer admits, allows checks an action, finish
 * closes.
 */
package ru.zenronor.android

class IncomingCallLedger(
    memory: IncomingCallMemory = IncomingCallMemory()
) {
    var current = memory.offer
        private set
    private val closed = memory.closed.toMutableMap()

    fun snapshot() = IncomingCallMemory(current, closed.toMap())
    fun allows(value: IncomingCallOffer, owner: String, now: Long) =
        incomingActionMatches(value, current, owner, now) && value.key !in closed

    fun offer(value: IncomingCallOffer, owner: String, now: Long): Boolean {
        // Lapsed closed keys are dropped first, so a key becomes admissible again once its time
        // passes.
        closed.entries.removeAll { it.value <= now }
        // Expiry window: with now 1000, expiresAt must be 1001 through 61000.
        if (value.owner != owner ||
            !Regex("[a-f0-9]{64}").matches(value.owner) ||
            !validPeer(value.callID) ||
            !validPeer(value.peer) ||
            value.expiresAt <= now ||
            value.expiresAt - now > 60_000 ||
            value.invitationID.isNotEmpty() && !validPeer(value.invitationID) ||
            value.key in closed
        ) return false
        val dead = current?.takeIf { it.expiresAt <= now }
        if (dead != null) finish(dead, now)
        val active = current
        if (active?.owner == owner) {
            if (active.key == value.key) return true
            // For the same owner, a replacement is taken only for the same call when both carry
            // invitation IDs and the new one expires later.
            if (
                active.callID != value.callID ||
                active.invitationID.isEmpty() ||
                value.invitationID.isEmpty() ||
                value.expiresAt <= active.expiresAt
            ) return false
            finish(active, now)
        }
        // An offer with a different key replaces the current one.
        current = if (active?.key == value.key) active else value
        return true
    }

    fun finish(value: IncomingCallOffer, now: Long): Boolean {
        // Closed keys are kept for five minutes, at most 64 of them.
        closed[value.key] = now + 300_000
        while (closed.size > 64) {
            closed.remove(closed.minBy { it.value }.key)
        }
        if (current?.key != value.key) return false
        current = null
        return true
    }
}
