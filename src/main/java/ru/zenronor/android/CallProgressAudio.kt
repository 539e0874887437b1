/*
 * Keeps at most one ringback tone playing, tied to the key of the outgoing call; update restarts
 * it only when the key changes, and apply takes that key from a routing snapshot of the state.
 */
package ru.zenronor.android

/** A tone that plays until released; start reports whether it began. */
interface RingbackTone {
    fun start(): Boolean
    fun release()
}

class CallProgressAudio(private val createTone: () -> RingbackTone = { SystemRingbackTone() }) {
    private var key: String? = null
    private var tone: RingbackTone? = null

    fun apply(snapshot: AudioRoutingSnapshot) = update(snapshot.outgoingKey)

    fun update(outgoingKey: String?) {
        if (outgoingKey == key) return
        stop()
        key = outgoingKey
        if (outgoingKey == null) return
        // The key is stored before this, so if creating or starting fails, later updates with the
        // same key do not retry.
        val created = runCatching(createTone).getOrNull() ?: return
        if (runCatching { created.start() }.getOrDefault(false)) {
            tone = created
        } else {
            runCatching { created.release() }
        }
    }

    fun stop() {
        key = null
        tone?.let { value -> runCatching { value.release() } }
        tone = null
    }
}
