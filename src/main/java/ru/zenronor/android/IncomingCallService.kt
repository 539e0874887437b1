/*
 * Shows one incoming call offer as a foreground notification and keeps it until the offer is
 * stopped, times out or the service is destroyed. Each start intent is read into an offer and an
 * action, checked against the repository, and forwarded there. The offer being shown is held as
 * the lease and matched by key, so repeated starts for the same offer do not repost the
 * notification. The companion keeps the live instance so that silence and stop reach it without an
 * intent.
 */
package ru.zenronor.android

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.content.ContextCompat

class IncomingCallService : Service() {
    private val repo get() = (application as ZenronorApplication).repository
    /**
     * The offer currently on screen. It is compared by key, and while one is held, stale or
     * invalid start intents do not stop the service.
     */
    private var lease: IncomingCallOffer? = null
    /**
     * Set only by stopIfMatches, so that onDestroy does not expire an offer that was ended on
     * purpose.
     */
    private var intentionalStop = false

    override fun onCreate() { super.onCreate(); active = this }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val request = IncomingCallIntents.read(intent)
        if (request == null || !repo.incoming.valid(request.first) || repo.incoming.wasAnswered(request.first)) {
            // Only this startId is stopped, and only when no valid lease remains, so a stale
            // intent cannot remove a live call's notification.
            if (lease == null || lease?.let(repo.incoming::valid) != true) stopSelf(startId)
            return START_NOT_STICKY
        }
        val offer = request.first
        // A new key replaces the lease and reposts under id 2001. The same key skips straight to
        // forwarding the request.
        if (lease?.key != offer.key) {
            lease = offer
            intentionalStop = false
            val notification = if (request.second == "decline") Notifications.declining(this, offer)
                else Notifications.incomingNotification(this, offer)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) startForeground(2001, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE)
            else startForeground(2001, notification)
        }
        // A decline with an empty invitationID is not passed to the repository. Every other
        // request is passed on, with the decline flag set accordingly.
        if (request.second != "decline" || offer.invitationID.isNotEmpty()) repo.incoming.request(offer, request.second == "decline")
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun silenceIfMatches(value: IncomingCallOffer) {
        // Reposting under the same id 2001 swaps the shown notification in place for the declining
        // one.
        if (lease?.key == value.key) startForeground(2001, Notifications.declining(this, value))
    }

    private fun stopIfMatches(value: IncomingCallOffer) {
        if (lease?.key != value.key) return
        intentionalStop = true
        lease = null
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    // Called when the short foreground service runs out of time.
    override fun onTimeout(startId: Int) {
        lease?.let(repo::expireIncoming)
        stopSelf(startId)
    }

    override fun onDestroy() {
        // The field is cleared only when it still points at this instance, so a newer instance
        // stays reachable.
        if (active === this) active = null
        val expired = lease
        lease = null
        if (expired != null && !intentionalStop) repo.expireIncoming(expired)
        super.onDestroy()
    }

    companion object {
        /**
         * Set in onCreate. When it is null, silence and stop do nothing.
         */
        private var active: IncomingCallService? = null
        fun start(context: Context, value: IncomingCallOffer): Boolean {
            // Any exception while starting yields false, which lets the caller fall back.
            return runCatching {
                val intent = IncomingCallIntents.intent(context, value, "show", true)
                ContextCompat.startForegroundService(context, intent)
            }.isSuccess
        }
        fun silence(context: Context, value: IncomingCallOffer) { active?.silenceIfMatches(value) }
        fun stop(context: Context, value: IncomingCallOffer) { active?.stopIfMatches(value) }
    }
}
