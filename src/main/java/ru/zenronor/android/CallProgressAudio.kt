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

/*
 * Builds a "callId/invitationId" key only for outgoing, connected, undeafened calls that have an
 * id, and the routing snapshot of the state that carries it to CallProgressAudio.
 */
fun outgoingRingbackKey(
    call: ServerCall?,
    phase: String,
    connected: Boolean,
    deafened: Boolean,
): String? = call
    ?.takeIf { value ->
        phase == "outgoing" && connected && !deafened && value.id.isNotEmpty()
    }
    ?.let { value ->
        "${value.id}/${value.invitationId}"
    }

/** The part of the state that decides the call progress sound: the ringback key or none. */
data class AudioRoutingSnapshot(val outgoingKey: String?) {
    companion object {
        fun from(state: AppState) = AudioRoutingSnapshot(
            outgoingRingbackKey(state.call, state.callPhase, state.connected, state.deafened)
        )
    }
}
