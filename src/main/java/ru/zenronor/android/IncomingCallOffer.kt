/*
 * Serializable incoming call offer; its key, built from owner, call ID and invitation ID,
 * identifies it in the ledger's current and closed sets.
 */
package ru.zenronor.android

import kotlinx.serialization.Serializable

@Serializable
data class IncomingCallOffer(
    val owner: String,
    val callID: String,
    val peer: String,
    val title: String,
    val expiresAt: Long,
    val invitationID: String = ""
) {
    // Offers without an invitation ID share one legacy slot per call.
    val key get() = "$owner/$callID/${invitationID.ifEmpty { "legacy" }}"
}
