/*
 * Receives Firebase Cloud Messaging for the app. A new token goes to the repository, which
 * registers it with the server. A data message is read into a PushPresentation: a call offer is
 * admitted by the incoming-call coordinator and shown by IncomingCallService (only a high-priority
 * push may start that foreground service, otherwise the notification is posted directly), and a
 * message is shown as its chat's notification. FCM calls this service on a worker thread, so both
 * run on the repository's main-thread scope.
 */
package ru.zenronor.android

import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.launch

class ZenronorMessagingService : FirebaseMessagingService() {
    private val repository get() = (application as ZenronorApplication).repository

    override fun onNewToken(token: String) {
        repository.scope.launch { repository.pushToken(token) }
    }

    /**
     * Data keys: type ("call" or "message"), peer, title, body, and for a call callId,
     * invitationId and expiresAt (epoch ms) or lifetimeMillis (from now).
     */
    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        val lifetime = data["lifetimeMillis"]?.toLongOrNull() ?: 0
        val push = PushPresentation(
            type = data["type"].orEmpty(),
            peer = data["peer"].orEmpty(),
            title = data["title"].orEmpty(),
            body = data["body"].orEmpty(),
            callID = data["callId"].orEmpty(),
            lifetimeMillis = lifetime,
            invitationID = data["invitationId"].orEmpty(),
            expiresAt = data["expiresAt"]?.toLongOrNull() ?: (System.currentTimeMillis() + lifetime),
        )
        val mayStartService = message.priority == RemoteMessage.PRIORITY_HIGH
        repository.scope.launch { present(push, mayStartService) }
    }

    private fun present(push: PushPresentation, mayStartService: Boolean) {
        when (push.type) {
            "call" -> {
                val owner = incomingOwner(repository.state.value.session) ?: return
                val offer = IncomingCallOffer(owner, push.callID, push.peer, push.title.ifBlank { "Клювик" }, push.expiresAt, push.invitationID)
                if (!repository.incoming.request(offer, false)) return
                presentIncomingCall(mayStartService, { IncomingCallService.start(this, offer) }) {
                    NotificationManagerCompat.from(this).notify(2001, Notifications.incomingNotification(this, offer))
                }
            }
            "message" -> if (validPeer(push.peer)) {
                Notifications.message(this, push.peer, push.title.ifBlank { "Клювик" }, push.body.ifBlank { "Новое сообщение" })
            }
        }
    }
}
