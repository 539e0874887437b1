/*
 * Builds and reads the intents of one incoming call offer. The offer travels as JSON in an extra
 * together with the action ("open", "answer", "show" or "decline") under the action
 * ru.zenronor.android.INCOMING_CALL; an intent for the activity goes to MainActivity, one for the
 * service to IncomingCallService. read gives null for any other intent or an unreadable offer.
 */
package ru.zenronor.android

import android.content.Context
import android.content.Intent

object IncomingCallIntents {
    const val ACTION = "ru.zenronor.android.INCOMING_CALL"

    fun intent(context: Context, offer: IncomingCallOffer, action: String, service: Boolean = false): Intent =
        Intent(context, if (service) IncomingCallService::class.java else MainActivity::class.java)
            .setAction(ACTION)
            .putExtra("incomingOffer", wireJson.encodeToString(IncomingCallOffer.serializer(), offer))
            .putExtra("incomingAction", action)

    fun read(intent: Intent?): Pair<IncomingCallOffer, String>? {
        if (intent?.action != ACTION) return null
        val offer = intent.getStringExtra("incomingOffer")
            ?.let { runCatching { wireJson.decodeFromString(IncomingCallOffer.serializer(), it) }.getOrNull() }
            ?: return null
        return offer to (intent.getStringExtra("incomingAction") ?: return null)
    }
}
