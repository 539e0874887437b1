/*
 * The push jobs and the incoming call from a push: the host's part of Firebase
 * is played by calling the app's messaging service with a token or a RemoteMessage; the stub server
 * in-process holds the device records and Bob's scripted device makes the calls.
 */
package ru.zenronor.android

import android.app.NotificationManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.google.firebase.messaging.RemoteMessage
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import stub.StubServer

/**
 * Robolectric runs both MainActivity and the services, on a 480×960 dp screen.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h960dp")
class PushTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    /**
     * The harness is built lazily around the compose rule and closed in tearDown. It supplies
     * aliceAndBob, the stub, repo, app, ui, until and shows used below.
     */
    private val h by lazy { CallHarness(compose) }

    @After fun tearDown() = h.close()

    /**
     * The messaging service is built and created through Robolectric, so tests call onNewToken and
     * onMessageReceived on it directly.
     */
    private val messaging by lazy { Robolectric.buildService(ZenronorMessagingService::class.java).create().get() }

    /**
     * Each call builds a RemoteMessage from the given data pairs, marked high priority, and hands
     * it straight to onMessageReceived.
     */
    private fun push(vararg data: Pair<String, String>) = messaging.onMessageReceived(
        RemoteMessage.Builder("zenronor@fcm.googleapis.com").setData(mapOf(*data) + ("google.priority" to "high")).build()
    )

    /**
     * Bob calls Alice, and the call's push reaches the app, which starts the ringing service. With
     * [offline], the app's socket is down when the push arrives, so the call reaches it only by push
     * and then by the socket the push wakes.
     */
    private fun pushedCallFromBob(offline: Boolean = false): Triple<JsonObject, stub.StubDevice, ServiceController<IncomingCallService>> = with(h) {
        val (alice, bob) = aliceAndBob()
        val bobPhone = stub.device(bob)
        if (offline) stub.dropSockets(alice)
        bobPhone.send("call:start", buildJsonObject { put("peerId", alice.id) })
        // Bob's device sends call:start and waits for call:outgoing. That reply carries the id,
        // invitationId and invitationExpires, which the push then repeats.
        val call = bobPhone.next("call:outgoing")
        push("type" to "call", "callId" to call.str("id"), "invitationId" to call.str("invitationId"),
            "peer" to bob.id, "title" to "Боб", "expiresAt" to call.str("invitationExpires"))
        // Started services are taken in order until the IncomingCallService one is found. If none
        // was started, the sequence ends at null and first throws NoSuchElementException.
        val started = generateSequence { shadowOf(app).nextStartedService }.first { it.component?.className == IncomingCallService::class.java.name }
        // The service is built with the intent the app started it with, then created and started
        // with startId 1. The decline test later sends it a second command with startId 2.
        Triple(call, bobPhone, Robolectric.buildService(IncomingCallService::class.java, started).create().startCommand(0, 1))
    }

    @Test fun newTokenReachesTheServersDeviceRecords() = with(h) {
        val (alice, _) = aliceAndBob()
        messaging.onNewToken("fcm-token-1")
        // The wait needs both the server's device record holding the token and the repo's status
        // reporting push as connected.
        until { stub.pushDevices(alice).any { it.str("token") == "fcm-token-1" } && repo.state.value.pushStatus.startsWith("Push подключён") }
        // Exactly one record exists, and its deviceId is the one from the app's secure store.
        assertEquals(repo.secure.deviceID(), stub.pushDevices(alice).single().str("deviceId"))
    }

    @Test fun pushedCallRingsFullScreenAndIsAnsweredThere() = with(h) {
        val (_, bobPhone, ringing) = pushedCallFromBob(offline = true)
        // The foreground notification's title comes from the push's "title" field.
        val notification = shadowOf(ringing.get()).lastForegroundNotification
        assertEquals("Боб", notification.extras.getString("android.title"))
        // The full-screen PendingIntent's saved intent launches IncomingCallActivity, as the
        // system would on a locked screen.
        ActivityScenario.launch<IncomingCallActivity>(shadowOf(notification.fullScreenIntent).savedIntent)
        until { shows("Входящий аудиозвонок") }
        compose.onNodeWithContentDescription("Ответить на звонок").performClick()
        // Answering starts an activity carrying IncomingCallIntents.ACTION; the test hands it to
        // MainActivity through deliver, that is, onNewIntent.
        val answer = generateSequence { shadowOf(app).nextStartedActivity }.first { it.action == IncomingCallIntents.ACTION }
        ui { compose.activity.deliver(answer) }
        bobPhone.next("call:accepted")
        // The call must show as in progress, and no active notification may still carry id 2001.
        until { shows("Идёт звонок") && app.getSystemService(NotificationManager::class.java).activeNotifications.none { it.id == 2001 } }
    }

    @Test fun pushedCallIsDeclinedFromTheNotification() = with(h) {
        val (call, bobPhone, ringing) = pushedCallFromBob()
        val decline = shadowOf(ringing.get()).lastForegroundNotification.actions.first { it.title == "Отклонить" }
        // The Decline action's saved intent is sent to the same ringing service as a second start
        // command.
        ringing.withIntent(shadowOf(decline.actionIntent).savedIntent).startCommand(0, 2)
        // Bob's device must receive call:ended for the same call id.
        assertEquals(call.str("id"), bobPhone.next("call:ended").str("id"))
        until { repo.state.value.call == null && repo.state.value.pendingIncoming == null }
    }

    @Test fun pushedMessageShowsItsChatNotification() = with(h) {
        val (_, bob) = aliceAndBob()
        push("type" to "message", "peer" to bob.id, "title" to "Боб", "body" to "Привет!")
        // The chat notification is tagged with the peer id, and exactly one has that tag.
        val shown = app.getSystemService(NotificationManager::class.java).activeNotifications.single { it.tag == bob.id }
        assertEquals("Привет!", shown.notification.extras.getCharSequence("android.text").toString())
        // Delivering the notification's content intent must open the chat with Bob.
        ui { compose.activity.deliver(shadowOf(shown.notification.contentIntent).savedIntent) }
        until { repo.state.value.selectedPeer == bob.id }
    }

    @Test fun signOutUnregistersTheDeviceAndRetriesAfterAFailure() = with(h) {
        val (alice, _) = aliceAndBob()
        messaging.onNewToken("fcm-token-1")
        until { stub.pushDevices(alice).isNotEmpty() }
        ui { repo.logout() }
        // With the server up, signing out removes every device record for alice.
        until { stub.pushDevices(alice).isEmpty() && repo.state.value.session == null }
        // Signed in again, then signed out while the server is down: the unregister waits.
        ui { repo.authenticate(stub.url, "alice", "password1") }
        until { repo.state.value.connected && stub.pushDevices(alice).isNotEmpty() }
        // The port is read from the stub's address so that the restarted server listens where the
        // app expects it.
        val port = stub.url.substringAfterLast(':').toInt()
        stub.close()
        ui { repo.logout() }
        until { repo.state.value.session == null }
        // The unregister that failed while the server was down is kept in the secure store under
        // "pending-unregister".
        assertTrue(repo.secure.get("pending-unregister") != null)
        // The next sign-in (the server is back) sends the unregister first.
        val back = StubServer.start(port)
        try {
            // The restarted stub starts empty, so alice has to be created again before she can
            // sign in.
            back.createUser("alice", "password1", "Алиса")
            ui { repo.authenticate(back.url, "alice", "password1") }
            until { repo.secure.get("pending-unregister") == null }
            // The restarted server must see the delayed DELETE, and the stored pending entry must
            // be gone.
            assertTrue("DELETE /api/android/devices" in back.requestLog)
            assertNull(repo.secure.get("pending-unregister"))
        } finally { back.close() }
    }
}
