/*
 * Creates the app's notification channels and builds, shows and cancels its notifications: a new
 * message (tapping opens that chat), the ongoing call of CallService (tapping opens the call), and
 * the incoming call of IncomingCallService with its full-screen screen, answer and decline, or the
 * silent "declining" form that replaces it while a decline is being sent. Taps carry the signed-in
 * user's id, so MainActivity ignores them after an account change.
 */
package ru.zenronor.android

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

object Notifications {
    /**
     * Android keeps a channel's importance and sound as they were when the channel was first
     * created, so editing these settings does not change an existing channel with the same ID.
     */
    private const val CALLS = "calls-v1"
    private const val MESSAGES = "messages-v1"
    private const val ONGOING = "ongoing-call-v1"
    /**
     * Every message notification uses this one ID. The peer tag is what tells them apart.
     */
    private const val MESSAGE_ID = 1000

    /**
     * The calls channel plays the default ringtone with ringtone audio usage. Messages are high
     * importance, and the ongoing call is low importance, so it appears without sound.
     */
    fun channels(context: Context) {
        val calls = NotificationChannel(CALLS, "Входящие звонки", NotificationManager.IMPORTANCE_HIGH).apply {
            setSound(
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build()
            )
        }
        val messages = NotificationChannel(MESSAGES, "Сообщения", NotificationManager.IMPORTANCE_HIGH)
        val ongoing = NotificationChannel(ONGOING, "Текущий звонок", NotificationManager.IMPORTANCE_LOW)
        context.getSystemService(NotificationManager::class.java).createNotificationChannels(listOf(calls, messages, ongoing))
    }

    /**
     * The session is read from SecureStore on each call. When signed out, the userId extra is
     * null.
     */
    private fun userId(context: Context) = SecureStore(context).session()?.user?.id

    /**
     * Two PendingIntents count as the same when their request code matches and their intents
     * differ only in extras. FLAG_UPDATE_CURRENT then replaces the extras, so each distinct tap
     * target below uses its own code.
     */
    private fun activity(context: Context, code: Int, intent: Intent) =
        PendingIntent.getActivity(context, code, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    /** Posted per peer (the peer is the tag), so clearChat removes exactly that chat's one. */
    fun message(context: Context, peer: String, title: String, body: String) {
        // FLAG_ACTIVITY_SINGLE_TOP delivers the intent to an existing MainActivity at the top of
        // the stack instead of starting another one.
        val open = Intent(context, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .putExtra("peer", peer)
            .putExtra("userId", userId(context))
        val notification = NotificationCompat.Builder(context, MESSAGES)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle(title)
            .setContentText(body)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setAutoCancel(true)
            .setContentIntent(activity(context, peer.hashCode(), open))
            .build()
        // Posting again for the same peer replaces that chat's notification instead of adding a
        // second one.
        NotificationManagerCompat.from(context).notify(peer, MESSAGE_ID, notification)
    }

    fun clearChat(context: Context, peer: String) = NotificationManagerCompat.from(context).cancel(peer, MESSAGE_ID)

    /**
     * Returns the notification without posting it. Code 2002 keeps its tap apart from the other
     * activity intents.
     */
    fun active(context: Context): Notification {
        val open = Intent(context, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .putExtra("openCall", true)
            .putExtra("userId", userId(context))
        return NotificationCompat.Builder(context, ONGOING)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle("Идёт звонок")
            .setContentText("Нажмите, чтобы вернуться к звонку")
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setOngoing(true)
            .setContentIntent(activity(context, 2002, open))
            .build()
    }

    /**
     * The full-screen intent goes to IncomingCallActivity in a new task. A normal tap instead goes
     * to MainActivity with "open".
     */
    fun incomingNotification(context: Context, offer: IncomingCallOffer): Notification {
        val screen = IncomingCallIntents.intent(context, offer, "open")
            .setClass(context, IncomingCallActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // The decline action is a service PendingIntent, so declining never brings up an activity.
        val decline = PendingIntent.getService(
            context, 2,
            IncomingCallIntents.intent(context, offer, "decline", true),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // The timeout is the time left until expiry, at least 1 ms. For example, an offer expiring
        // 30 s from now gives 30000, while an already expired one gives 1 and is removed almost at
        // once. Codes 1, 3 and 4 are needed because the answer and open intents differ only in
        // extras.
        return NotificationCompat.Builder(context, CALLS)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle(offer.title)
            .setContentText("Входящий аудиозвонок")
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setOngoing(true)
            .setTimeoutAfter((offer.expiresAt - System.currentTimeMillis()).coerceAtLeast(1))
            .setContentIntent(activity(context, 3, IncomingCallIntents.intent(context, offer, "open")))
            .setFullScreenIntent(activity(context, 4, screen), true)
            .addAction(0, "Отклонить", decline)
            .addAction(0, "Ответить", activity(context, 1, IncomingCallIntents.intent(context, offer, "answer")))
            .build()
    }

    /**
     * The declining form has no tap target and no actions, and it is silent, so replacing the
     * ringing notification with it stops the ringtone.
     */
    fun declining(context: Context, offer: IncomingCallOffer): Notification =
        NotificationCompat.Builder(context, CALLS)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle(offer.title)
            .setContentText("Отклоняем звонок…")
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setSilent(true)
            .setOngoing(true)
            .build()
}
