/*
 * Test support for the call and push tests: the stub server in-process, the app's own
 * MainActivity under a Compose rule, sign-in through the repository, and waiting for a scripted
 * device's socket events while the main looper keeps running (the app handles its socket there).
 */
package ru.zenronor.android

import android.Manifest
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import org.robolectric.Shadows.shadowOf
import stub.StubDevice
import stub.StubServer
import stub.StubUser

class CallHarness(private val compose: AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>) {
    val app: ZenronorApplication = ApplicationProvider.getApplicationContext()
    val repo get() = app.repository
    val stub: StubServer = StubServer.start()
    private val consumed = java.util.Collections.newSetFromMap(java.util.IdentityHashMap<JsonObject, Boolean>())

    init { shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA) }

    fun until(seconds: Long = 15, condition: () -> Boolean) = compose.until(seconds = seconds, report = {
        val s = repo.state.value
        "session=${s.session?.user?.id} connected=${s.connected} error='${s.error}' contacts=${s.contacts.size} " +
            "call=${s.call?.id} phase=${s.callPhase} pending=${s.pendingIncoming} push='${s.pushStatus}' requests=${stub.requestLog.takeLast(15)}"
    }, condition = condition)

    fun ui(block: () -> Unit) = compose.runOnUiThread(block)

    /** Lets the app run [millis] ms more, for a check that nothing late changes the state. */
    fun settle(millis: Long) { val end = System.currentTimeMillis() + millis; until { System.currentTimeMillis() > end } }

    /** Alice (the app) and Bob, friends; the app signed in as Alice with its socket up. */
    fun aliceAndBob(): Pair<StubUser, StubUser> {
        val alice = stub.createUser("alice", "password1", "Алиса")
        val bob = stub.createUser("bob", "password2", "Боб")
        stub.befriend(alice, bob)
        ui { repo.authenticate(stub.url, "alice", "password1") }
        until { repo.state.value.connected && repo.state.value.contacts.any { it.id == bob.id } }
        return alice to bob
    }

    /** Alice calls Bob from his chat, Bob answers on his device, and the call screen shows the running call. */
    fun activeCallWithBob(): Triple<StubUser, StubUser, StubDevice> {
        val (alice, bob) = aliceAndBob()
        val bobPhone = stub.device(bob)
        ui { repo.openChat(bob.id) }
        compose.onNodeWithContentDescription("Позвонить").performClick()
        bobPhone.accept(bobPhone.next("call:incoming"))
        compose.onNodeWithText("Вернуться к звонку").performClick()
        until { shows("Идёт звонок") }
        bobPhone.answerOffer(alice)
        return Triple(alice, bob, bobPhone)
    }

    fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    fun showsIcon(description: String) = compose.onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty()

    /** The next event of [type] this device got that no earlier call returned; its data. */
    fun StubDevice.next(type: String): JsonObject {
        var found: JsonObject? = null
        until { found = events.firstOrNull { it["type"]?.jsonPrimitive?.content == type && it !in consumed }; found != null }
        consumed += found!!
        return found!!["data"]!!.jsonObject
    }

    /** Bob answers the call the app offered him and joins its voice mesh. */
    fun StubDevice.accept(call: JsonObject) {
        send("call:accept", buildJsonObject { put("id", call.str("id")); put("invitationId", call.str("invitationId")) })
        send("voice:join")
    }

    /** Bob's side of WebRTC: answers the app's offer with the stand-in's plain text (with [camera], his camera track too) and one candidate. */
    fun StubDevice.answerOffer(to: StubUser, camera: Boolean = false) {
        until { events.any { it["type"]?.jsonPrimitive?.content == "signal" && it !in consumed && (it["data"]!!.jsonObject["payload"] as JsonObject).containsKey("description") } }
        events.filter { it["type"]?.jsonPrimitive?.content == "signal" }.forEach { consumed += it }
        send("signal", signal(to, buildJsonObject {
            putJsonObject("description") { put("type", "answer"); put("sdp", "v=0\na=ice-ufrag:bob\na=track:audio bob-mic bob-voice\n" + if (camera) "a=track:video bob-cam bob-camera\n" else "") }
            putJsonObject("streams") { put("voice", "bob-voice"); put("screen", "") }
        }))
        send("signal", signal(to, buildJsonObject {
            putJsonObject("candidate") { put("candidate", "candidate:1 1 udp 1 127.0.0.2 9 typ host"); put("sdpMid", "0"); put("sdpMLineIndex", 0) }
        }))
    }

    /** Bob's media state: his camera on or off. */
    fun StubDevice.camera(to: StubUser, on: Boolean) = send("signal", signal(to, buildJsonObject { putJsonObject("mediaState") { put("camera", on) } }))

    private fun signal(to: StubUser, payload: JsonElement) = buildJsonObject { put("to", to.id); put("payload", payload) }

    fun close() { runCatching { ui { if (repo.state.value.call != null) repo.endCall() } }; stub.close() }
}

fun JsonObject.str(key: String) = this[key]!!.jsonPrimitive.content
