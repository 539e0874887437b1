/*
 * Builds a "callId/invitationId" key only for outgoing, connected, undeafened calls that have an
 * id, and the routing snapshot of the state that carries it to CallProgressAudio.
 */
package ru.zenronor.android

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
