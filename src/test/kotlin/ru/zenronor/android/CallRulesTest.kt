/*
 * The rules the call jobs rest on: how server events change the call state, local ICE candidates
 * sent at once while the other side's are held until its description, the "elsewhere" revision
 * ledger and the transfer timeout, the soundboard's rate limit and catalog, and the incoming-call
 * ledger.
 */
package ru.zenronor.android

import android.Manifest
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CallRulesTest {
    private val app: ZenronorApplication = ApplicationProvider.getApplicationContext()
    private val me = User("u_me", "Я", "me")
    private val bob = User("u_bob", "Боб", "bob")
    private val state = MutableStateFlow(AppState(session = Session("https://server.test", "t", me), connected = true))
    private val sent = mutableListOf<Pair<String, JsonElement>>()
    private val calling by lazy {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        CallingCoordinator(app, CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate), state,
            { transform -> state.value = transform(state.value) }, { null }, { message -> state.value = state.value.copy(error = message) },
            { type, data -> sent += type to data; true }, {})
    }

    private fun call(id: String, invitation: String = "i_$id") = obj(
        "id" to id, "from" to bob.id, "to" to me.id, "state" to "ringing", "invitationId" to invitation,
        "members" to listOf(obj("id" to me.id, "name" to me.name, "username" to me.username)),
    )

    @Test fun callStateFollowsServerEvents() {
        calling.onEvent("call:incoming", call("c1"))
        assertEquals("c1" to "incoming", state.value.call?.id to state.value.callPhase)
        // A second call rings while the first exists: ignored.
        calling.onEvent("call:incoming", call("c2"))
        assertEquals("c1", state.value.call?.id)
        // A signal from a non-member is dropped; one from a member waits until voice is ready.
        calling.onEvent("signal", obj("from" to bob.id, "payload" to obj("candidate" to obj())))
        calling.onEvent("signal", obj("from" to me.id, "payload" to obj("candidate" to obj())))
        assertEquals(listOf(me.id), calling.signalQueue.map { it.first })
        // The end of another call changes nothing; this call's end clears it.
        calling.onEvent("call:ended", obj("id" to "c9"))
        assertEquals("c1", state.value.call?.id)
        calling.onEvent("call:ended", obj("id" to "c1"))
        assertNull(state.value.call)
        // Hanging up before the server named the outgoing call cancels that call once it is named.
        calling.startCall(bob.id)
        assertEquals("" to "outgoing", state.value.call?.id to state.value.callPhase)
        calling.endCall()
        calling.onEvent("call:outgoing", call("c3"))
        assertEquals("call:cancel" to "c3", sent.last().first to sent.last().second.jsonObject["id"]!!.jsonPrimitive.content)
        assertNull(state.value.call)
    }

    @Test fun localCandidatesLeaveAtOnceAndRemoteOnesWaitForTheDescription() {
        val signals = LinkedBlockingQueue<JsonObject>()
        val connected = LinkedBlockingQueue<Boolean>()
        val audio = MeshAudio(app, { _, _, payload -> signals += payload }, { _, _ -> }, { _, _, up -> connected += up })
        audio.prepare("u_a", IceConfig(), 1)
        audio.members(setOf("u_a", "u_z"))
        val offer = signals.poll(5, TimeUnit.SECONDS)!!
        assertTrue(offer.containsKey("description"))
        // The app's own candidate goes out before any answer exists.
        assertTrue(signals.poll(5, TimeUnit.SECONDS)!!.containsKey("candidate"))
        audio.receive("u_z", obj("candidate" to obj("candidate" to "candidate:1 1 udp 1 127.0.0.2 9 typ host", "sdpMid" to "0", "sdpMLineIndex" to 0)))
        assertNull(connected.poll(500, TimeUnit.MILLISECONDS))
        audio.receive("u_z", obj("description" to obj("type" to "answer", "sdp" to "v=0\na=ice-ufrag:z\na=track:audio z-mic z-voice\n")))
        assertEquals(true, connected.poll(5, TimeUnit.SECONDS))
        audio.close()
    }

    @Test fun elsewhereRevisionsAndTransferTimeout() {
        fun elsewhere(revision: Long) = obj("call" to call("c7"), "revision" to revision)
        calling.onEvent("call:elsewhere", elsewhere(5))
        calling.onEvent("call:elsewhere", elsewhere(4))
        assertEquals(5L, state.value.elsewhere?.revision)
        calling.onEvent("call:elsewhere", JsonNull)
        calling.onEvent("call:elsewhere", elsewhere(5))
        assertNull(state.value.elsewhere)
        calling.onEvent("call:elsewhere", elsewhere(6))
        assertEquals(6L, state.value.elsewhere?.revision)
        calling.transferCall()
        assertEquals("call:transfer", sent.last().first)
        assertEquals(6L, sent.last().second.jsonObject["revision"]!!.jsonPrimitive.content.toLong())
        assertTrue(state.value.transferring)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertFalse(state.value.transferring)
        assertEquals("Не удалось подтвердить перенос. Проверьте соединение и повторите.", state.value.error)
    }

    @Test fun soundboardRateLimitAndCatalog() {
        val board = NativeSoundboard(app)
        assertEquals(listOf("pad-bell", "pad-drum", "pad-fanfare", "pad-chirp"), board.sounds.map { it.id })
        // At most one command per 500 ms and five per 10 s; refused ones are not counted.
        val allowed = listOf(0L, 300, 600, 1200, 1800, 2400, 3000, 10_001).map(board::commandAllowed)
        assertEquals(listOf(true, false, true, true, true, true, false, true), allowed)
        assertThrows(IllegalArgumentException::class.java) {
            decodeSoundCatalog("""[{"id":"pad-a","name":"A","emoji":"","file":"other.mp3"}]""")
        }
    }

    @Test fun incomingLedgerAdmitsOneFreshOfferAndNeverAClosedOne() {
        val owner = "a".repeat(64)
        val now = 1_000_000L
        val ledger = IncomingCallLedger()
        fun offer(call: String, invitation: String, expires: Long = now + 30_000) = IncomingCallOffer(owner, call, "u_bob", "Боб", expires, invitation)
        assertFalse(ledger.offer(offer("c1", "i1", now), owner, now))
        assertFalse(ledger.offer(offer("c1", "i1", now + 60_001), owner, now))
        assertFalse(ledger.offer(offer("c1", "i1"), "b".repeat(64), now))
        assertTrue(ledger.offer(offer("c1", "i1"), owner, now))
        assertTrue(ledger.offer(offer("c1", "i1"), owner, now))
        assertFalse(ledger.offer(offer("c2", "i2"), owner, now))
        // The same call re-invited with a later expiry replaces the ringing offer.
        assertTrue(ledger.offer(offer("c1", "i3", now + 40_000), owner, now))
        assertEquals("i3", ledger.current?.invitationID)
        assertTrue(ledger.allows(offer("c1", "i3", now + 40_000), owner, now))
        assertTrue(ledger.finish(offer("c1", "i3", now + 40_000), now))
        assertFalse(ledger.offer(offer("c1", "i3", now + 40_000), owner, now + 1))
        // The closed keys survive a restart through the memory.
        assertFalse(IncomingCallLedger(ledger.snapshot()).offer(offer("c1", "i1"), owner, now + 2))
    }
}
