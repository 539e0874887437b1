/*
 * Builds a "callId/invitationId" key only for outgoing, connected, undeafened calls that have an
 * id.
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
