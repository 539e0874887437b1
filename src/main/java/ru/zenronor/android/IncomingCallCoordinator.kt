/*
 * Owns the incoming-call offer of this device: the IncomingCallLedger (one ringing offer plus the
 * keys of closed ones), kept in private preferences so a push that started the process and a later
 * restart see the same offer. An offer comes from a push or a notification (request) or from the
 * socket's call:incoming (authoritative), is answered through the repository (answered) or
 * declined (request with decline, sent once the socket has the same ringing call, see settle), and
 * is closed by finish, by the server's end events (ended), or when the socket's first state after
 * connecting no longer has it ringing (bootstrapComplete). Every change of the current offer is
 * published through repo.incomingOfferChanged, and a closed offer takes its notification down.
 */
package ru.zenronor.android

import android.content.Context
import androidx.core.app.NotificationManagerCompat

class IncomingCallCoordinator(private val context: Context, private val repo: AppRepository) {
    private val preferences = context.getSharedPreferences("incoming-calls", Context.MODE_PRIVATE)
    private var ledger = IncomingCallLedger()
    /** Keys the user declined whose decline has not reached the server yet. */
    private val declining = mutableSetOf<String>()
    private var answeredKey: String? = null

    val current: IncomingCallOffer? get() = ledger.current

    private fun now() = System.currentTimeMillis()
    private fun owner() = incomingOwner(repo.state.value.session)

    /** Stops the ringing service of the offer, if any, and takes the call notification down. */
    private fun takeDown(offer: IncomingCallOffer?) {
        offer?.let { IncomingCallService.stop(context, it) }
        NotificationManagerCompat.from(context).cancel(2001)
    }

    private fun changed() {
        preferences.edit().putString("ledger", wireJson.encodeToString(IncomingCallMemory.serializer(), ledger.snapshot())).apply()
        repo.incomingOfferChanged(ledger.current)
    }

    /** An unreadable record starts an empty ledger. */
    fun restore() {
        ledger = IncomingCallLedger(
            preferences.getString("ledger", null)
                ?.let { runCatching { wireJson.decodeFromString(IncomingCallMemory.serializer(), it) }.getOrNull() }
                ?: IncomingCallMemory()
        )
        repo.incomingOfferChanged(ledger.current)
    }

    fun valid(offer: IncomingCallOffer): Boolean = owner()?.let { ledger.allows(offer, it, now()) } == true

    fun wasAnswered(offer: IncomingCallOffer) = answeredKey == offer.key

    /**
     * Admits the offer for the signed-in account (the same offer again is fine) and wakes the
     * socket so its call:incoming can follow; a decline is remembered and sent by settle.
     */
    fun request(offer: IncomingCallOffer, decline: Boolean): Boolean {
        val owner = owner() ?: return false
        if (!ledger.offer(offer, owner, now())) return false
        if (decline) declining += offer.key
        changed()
        repo.incomingConnectionChanged()
        settle()
        return true
    }

    /**
     * The socket's call:incoming: admitted as the current offer, or refused when it is expired,
     * closed (already declined, answered or ended here) or another call is ringing.
     */
    fun authoritative(call: ServerCall): Boolean {
        val session = repo.state.value.session ?: return false
        val owner = owner() ?: return false
        val peer = call.peer(session.user.id)
        val title = repo.state.value.groups.firstOrNull { it.id == peer }?.name
            ?: call.members.firstOrNull { it.id == peer }?.name
            ?: repo.state.value.contacts.firstOrNull { it.id == peer }?.name
            ?: "Клювик"
        val offer = IncomingCallOffer(owner, call.id, peer, title, call.invitationExpires, call.invitationId)
        if (!ledger.offer(offer, owner, now())) return false
        changed()
        return true
    }

    /** After a call:incoming: a declined offer is declined once the call is ready, else shown as declining. */
    fun settle() {
        val offer = ledger.current ?: return
        if (offer.key !in declining) return
        if (repo.readyForIncoming(offer)) repo.declineIncoming(offer)
        else IncomingCallService.silence(context, offer)
    }

    fun answered(offer: IncomingCallOffer) {
        answeredKey = offer.key
        declining -= offer.key
        takeDown(offer)
    }

    /** Closes the offer; true when it was the current one, whose notification then goes away. */
    fun finish(offer: IncomingCallOffer): Boolean {
        val ended = ledger.finish(offer, now())
        declining -= offer.key
        changed()
        if (ended) takeDown(offer)
        return ended
    }

    /** The server ended, dismissed, moved or accepted this call; a null invitation matches any. */
    fun ended(callID: String, invitationID: String?) {
        val offer = ledger.current ?: return
        if (offer.callID != callID || invitationID != null && invitationID != offer.invitationID) return
        finish(offer)
    }

    /**
     * The socket's first state after connecting ends with call:elsewhere: an offer whose call the
     * socket did not bring back is no longer ringing.
     */
    fun bootstrapComplete() {
        val offer = ledger.current ?: return
        if (repo.state.value.call?.id != offer.callID) finish(offer)
    }

    fun reset() {
        takeDown(ledger.current)
        ledger = IncomingCallLedger()
        declining.clear()
        answeredKey = null
        changed()
    }
}
