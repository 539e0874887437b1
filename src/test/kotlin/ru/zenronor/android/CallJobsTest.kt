/*
 * One test per call job, each through MainActivity's UI with the stub server in-process
 * and the other side played by a scripted socket device (Bob's, or Alice's other phone).
 */
package ru.zenronor.android

import android.media.AudioManager
import android.media.ToneGenerator
import android.view.View
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToneGenerator
import org.webrtc.VideoTrack
import stub.StubDevice
import stub.StubUser

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h960dp")
class CallJobsTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val h by lazy { CallHarness(compose) }

    @After fun tearDown() = h.close()

    /**
     * Looks up a node by content description and clicks it; onNodeWithContentDescription fails the
     * test when no node or more than one node matches, so each label clicked here must be unique
     * on screen.
     */
    private fun click(description: String) = compose.onNodeWithContentDescription(description).performClick()

    /** Alice's last voice entry as Bob's device sees it in presence. */
    private fun StubDevice.voiceOf(user: StubUser): JsonObject? = events.lastOrNull {
        // Presence updates without a voice list are skipped, so a later update about something
        // else does not hide the latest voice entries; the result is null until Bob's device has
        // seen a voice list that names the user.
        it["type"]?.jsonPrimitive?.content == "presence:update" && it["data"]!!.jsonObject.containsKey("voice")
    }?.get("data")?.jsonObject?.get("voice")?.jsonArray?.map { it.jsonObject }?.firstOrNull { it.str("userId") == user.id }

    /** Whether a renderer that [track] feeds is in the window. */
    private fun onScreen(track: VideoTrack?) = track != null &&
        (VideoTrack::class.java.getDeclaredField("sinks").apply { isAccessible = true }.get(track) as Set<*>).any { (it as? View)?.isAttachedToWindow == true }

    /**
     * The ringback is checked while the screen shows "Вызов…", before Bob accepts, and media is
     * checked only after answerOffer has answered the app's offer.
     */
    @Test fun outgoingCallRingsBackUntilBobAnswersThenMediaFlows() = with(h) {
        val (alice, bob) = aliceAndBob()
        val bobPhone = stub.device(bob)
        ui { repo.openChat(bob.id) }
        click("Позвонить")
        val call = bobPhone.next("call:incoming")
        compose.onNodeWithText("Вернуться к звонку").performClick()
        until { shows("Вызов…") }
        // ShadowToneGenerator keeps every tone played in the process, so any() only asks that the
        // ringback was among them.
        assertTrue(ShadowToneGenerator.getPlayedTones().any { it.type() == ToneGenerator.TONE_SUP_RINGTONE })
        bobPhone.accept(call)
        until { shows("Идёт звонок") }
        bobPhone.answerOffer(alice)
        // Bob's audio track reached the app's stage: his card rings as speaking.
        until { showsIcon("Говорит") && bob.id in repo.state.value.speaking }
    }

    @Test fun groupCallRingsTheMembersAndJoinsTheMesh() = with(h) {
        val (alice, bob) = aliceAndBob()
        val carol = stub.createUser("carol", "password3", "Кэрол")
        val group = stub.createGroup(alice, "Друзья", bob, carol)
        val bobPhone = stub.device(bob)
        val carolPhone = stub.device(carol)
        // The group is created on the stub after sign-in, so the app's lists are fetched again
        // before its chat can be opened.
        ui { repo.refreshAll() }
        until { repo.state.value.groups.any { it.id == group } }
        ui { repo.openChat(group) }
        click("Позвонить")
        val call = bobPhone.next("call:incoming")
        // The ring Bob gets carries the group's id, which shows the call was started from the
        // group chat and not as a one-to-one call.
        assertEquals(group, call.str("groupId"))
        bobPhone.accept(call)
        compose.onNodeWithText("Вернуться к звонку").performClick()
        until { shows("Идёт звонок") && shows("Друзья") }
        bobPhone.answerOffer(alice)
        until { bob.id in repo.state.value.speaking }
        // Carol joins while Alice has the sound off: she is not heard.
        click("Звук")
        carolPhone.accept(carolPhone.next("call:incoming"))
        carolPhone.answerOffer(alice)
        // Carol's answer has 1.5 s to take effect, so her absence from speaking after that means
        // she is not heard, not only that she has not connected yet.
        settle(1500)
        assertFalse(carol.id in repo.state.value.speaking)
    }

    @Test fun incomingCallWhileOpenIsAnsweredOnTheCallScreen() = with(h) {
        val (alice, bob) = aliceAndBob()
        val bobPhone = stub.device(bob)
        // Bob's device starts the call straight over the socket, so the app first only gets the
        // "Вернуться к звонку" banner and must be opened from it.
        bobPhone.send("call:start", buildJsonObject { put("peerId", alice.id) })
        until { shows("Вернуться к звонку") }
        compose.onNodeWithText("Вернуться к звонку").performClick()
        until { shows("Входящий звонок") && shows("Боб") }
        click("Ответить")
        // Blocks until Bob's device receives call:accepted, so the answer reached the server and
        // was not only shown locally.
        bobPhone.next("call:accepted")
        until { shows("Идёт звонок") }
    }

    @Test fun inCallControlsReachBobAndTheStage() = with(h) {
        val (alice, bob, bobPhone) = activeCallWithBob()
        until { showsIcon("Говорит") }
        click("Микрофон")
        // Both sides must agree: the mute reaches Bob as presence from the server, and the stage
        // shows the muted icon.
        until { bobPhone.voiceOf(alice)?.get("muted")?.jsonPrimitive?.booleanOrNull == true && showsIcon("Микрофон выключен") }
        click("Звук")
        until { bobPhone.voiceOf(alice)?.get("deafened")?.jsonPrimitive?.booleanOrNull == true }
        click("Динамик")
        // Read at once with no until, so the click must switch the speakerphone before it returns.
        assertTrue(app.getSystemService(AudioManager::class.java).isSpeakerphoneOn)
        click("Камера")
        // The camera track is offered to Bob and the local tile appears.
        until {
            // Any event Bob got counts, so a video track line in a relayed offer's SDP is enough.
            bobPhone.events.any { it.toString().contains("a=track:video") } &&
                bobPhone.voiceOf(alice)?.get("camera")?.jsonPrimitive?.booleanOrNull == true
        }
        click("Сменить камеру")
        // The switch turns frontCamera from true to false.
        until { !repo.state.value.frontCamera }
        // Tapping Alice's own tile opens it with a "Свернуть" action, which folds it back before
        // Bob's camera arrives.
        compose.onNodeWithText("Алиса (Вы)").performClick()
        until { shows("Свернуть") }
        compose.onNodeWithText("Свернуть").performClick()
        // Bob's camera takes the main view from Alice's, goes off and comes back; each time the
        // view on screen is the one his track feeds.
        bobPhone.answerOffer(alice, camera = true)
        // onScreen reads VideoTrack's private sinks set by reflection and asks whether one of them
        // is a View attached to the window.
        until { onScreen(repo.state.value.videoTracks[bob.id]) }
        val bobCamera = repo.state.value.videoTracks[bob.id]
        bobPhone.camera(alice, false)
        until { repo.state.value.videoTracks[bob.id] == null }
        bobPhone.camera(alice, true)
        // Identity, not equality: when Bob's camera comes back the app must show the same track
        // object it kept, and a view it feeds must be on screen again.
        until { repo.state.value.videoTracks[bob.id] === bobCamera && onScreen(bobCamera) }
        // A camera turned off while a switch is under way stays off.
        ui { repo.switchCamera(); repo.toggleCamera() }
        until { !repo.state.value.cameraEnabled }
        // A second check after 500 ms, so a switch that finishes late cannot turn the camera back
        // on unseen.
        settle(500)
        assertFalse(repo.state.value.cameraEnabled)
        click("Завершить звонок")
        // Hanging up must reach Bob's device as call:ended before the app's call is checked to be
        // cleared.
        bobPhone.next("call:ended")
        until { repo.state.value.call == null }
    }

    @Test fun callOnAnotherDeviceMovesHere() = with(h) {
        val (alice, bob) = aliceAndBob()
        val alicePhone = stub.device(alice)
        val bobPhone = stub.device(bob)
        bobPhone.send("call:start", buildJsonObject { put("peerId", alice.id) })
        // Alice's other phone takes the call, so this app only sees it as open on another device.
        alicePhone.accept(alicePhone.next("call:incoming"))
        until { shows("Открыто на другом устройстве") && shows("Боб") }
        compose.onNodeWithText("Переключиться").performClick()
        // The move is confirmed by the other phone receiving call:transferred, and the app then
        // holds the call as active with the elsewhere banner gone.
        alicePhone.next("call:transferred")
        until { repo.state.value.callPhase == "active" && repo.state.value.elsewhere == null }
    }

    @Test fun callOnAnotherDeviceIsEndedThere() = with(h) {
        val (alice, bob) = aliceAndBob()
        val alicePhone = stub.device(alice)
        val bobPhone = stub.device(bob)
        bobPhone.send("call:start", buildJsonObject { put("peerId", alice.id) })
        alicePhone.accept(alicePhone.next("call:incoming"))
        until { shows("Открыто на другом устройстве") }
        // Ending from the banner ends the call for everyone, so Bob's device receives call:ended.
        compose.onNodeWithText("Завершить").performClick()
        bobPhone.next("call:ended")
        until { !shows("Открыто на другом устройстве") }
    }

    @Test fun soundboardAndEventSoundStyle() = with(h) {
        val (_, _, bobPhone) = activeCallWithBob()
        compose.onNodeWithText("🔔 Колокольчик").performScrollTo().performClick()
        assertEquals("pad-bell", bobPhone.next("call:sound").str("sound"))
        // A second press right after the first is refused by the soundboard's rate limit and shows
        // the wait message.
        compose.onNodeWithText("🔔 Колокольчик").performClick()
        until { shows("Подождите немного перед следующим звуком") }
        compose.onNodeWithText("Стекло").performScrollTo().performClick()
        // Reading the stored choice through fresh CallMembershipAudio instances, for both values
        // of the flag, shows the style is saved to storage and not held only in the UI.
        assertEquals("glass", CallMembershipAudio(app).selection(true))
        assertEquals("glass", CallMembershipAudio(app).selection(false))
    }

    @Test fun ongoingCallNotificationOpensTheCallAndLostAudioFocusEndsIt() = with(h) {
        val (_, _, bobPhone) = activeCallWithBob()
        click("Назад")
        until { shows("Вернуться к звонку") }
        // A freshly built CallService exposes the last foreground notification, whose content
        // intent is handed to the activity the way a tap on it would be.
        val service = Robolectric.buildService(CallService::class.java).create().get()
        val open = shadowOf(shadowOf(service).lastForegroundNotification.contentIntent).savedIntent
        ui { compose.activity.deliver(open) }
        until { shows("Идёт звонок") }
        val focus = shadowOf(app.getSystemService(AudioManager::class.java)).lastAudioFocusRequest
        // Calls the listener of the app's last audio focus request with a permanent loss, which
        // must end the call for Bob and show the reason.
        ui { focus.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS) }
        bobPhone.next("call:ended")
        until { repo.state.value.call == null && shows("Звонок остановлен: аудио занято другим приложением") }
    }
}
