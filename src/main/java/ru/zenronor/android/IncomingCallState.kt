/*
 * Pure checks that decide whether an incoming call action still applies, how a call gets
 * presented, and whether a server acceptance belongs to the local call.
 */
package ru.zenronor.android

fun incomingOwner(session: Session?) = session?.let { ProfileIdentity.from(it)?.key }

/**
 * The offer must match the owner and the current offer, and must expire within the next minute: a
 * difference of 30_000 passes, while 0 or 60_001 fails.
 */
fun incomingActionMatches(
    expected: IncomingCallOffer,
    current: IncomingCallOffer?,
    owner: String?,
    now: Long,
): Boolean = owner != null
        && expected.owner == owner
        && current == expected
        && expected.expiresAt - now in 1..60_000L
        && validPeer(expected.callID)
        && validPeer(expected.peer)

/**
 * When mayStartService is false, startService is never called. The fallback runs whenever no
 * service started.
 */
fun presentIncomingCall(
    mayStartService: Boolean,
    startService: () -> Boolean,
    postFallback: () -> Unit,
): Boolean = if (mayStartService && startService()) true else {
    postFallback()
    false
}

fun mayAdoptAcceptedCall(
    localID: String?,
    phase: String,
    transferring: Boolean,
    transferID: String?,
    acceptedID: String,
): Boolean = validPeer(acceptedID) && (
    localID == acceptedID && phase in listOf("outgoing", "connecting", "active", "reconnecting")
        || transferring && transferID == acceptedID
)

fun matchesOutgoingAcceptance(
    local: ServerCall?,
    phase: String,
    accepted: ServerCall,
    userID: String?,
): Boolean {
    // This applies only to an outgoing call that has no server id yet, was placed by this user,
    // and is one the acceptance lists this user in.
    if (userID == null || local == null || local.id.isNotEmpty() || phase != "outgoing" || local.from != userID || !validPeer(accepted.id) || accepted.members.none { it.id == userID }) return false
    // The group comes from groupId, or else from a "g_"-prefixed target. With no group, the
    // acceptance must list the callee.
    val pending = local.groupId.ifEmpty { local.to.takeIf { it.startsWith("g_") }.orEmpty() }
    return if (pending.isNotEmpty()) accepted.groupId == pending
    else accepted.members.any { it.id == local.to }
}
