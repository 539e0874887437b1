/*
 * The rules the account jobs rest on, against the stub server in-process: a 401 reply signs out,
 * the registration code states (refused code, resend with a reissued receipt, cancel), the
 * password-recovery cooldowns, and the live connection stopping on sys:shutdown and close code 4001.
 */
package ru.zenronor.android

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import stub.StubServer

@RunWith(AndroidJUnit4::class)
class AccountRulesTest {
    /**
     * JUnit builds a new instance for each test method, so every test gets its own stub server,
     * and close() stops it after the test.
     */
    private val stub = StubServer.start()
    /**
     * The repository is taken from the application rather than built here, so the tests drive it
     * with its own scope and secure storage.
     */
    private val repo = ApplicationProvider.getApplicationContext<ZenronorApplication>().repository

    @After
    fun close() = stub.close()

    /**
     * Polls the condition for up to 15 s and throws an IllegalStateException saying "timed out"
     * once the deadline passes.
     */
    private fun until(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // Under Robolectric, work posted to the main thread runs only when the shadow looper
            // is idled, so each round moves it on by 50 ms before sleeping briefly to let the
            // stub's threads progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }

    @Test
    fun unauthorizedReplySignsOut() {
        val alice = stub.createUser("alice", "password1")
        // The session's token was not obtained from the stub, so the first authorized request the
        // repository makes is refused with a 401.
        repo.acceptAuthentication(stub.url, AuthResponse("revoked-token", User(alice.id, alice.name, alice.username)))
        until { repo.state.value.session == null }
        assertEquals("Войдите в аккаунт", repo.state.value.error)
        // The 401 clears the stored session as well as the in-memory one.
        assertNull(repo.secure.session())
        // Either the contacts fetch or the WebSocket ticket request may be the call that meets the
        // 401, so the assertion accepts both.
        assertTrue(stub.requestLog.any { it == "GET /api/contacts" || it == "POST /api/ws-ticket" })
    }

    @Test
    fun registrationCodeStates() {
        // With a zero resend delay, the resend below is accepted at once instead of waiting out
        // the stub's cooldown.
        stub.resendAfter = 0
        // The address is passed with spaces around it, yet the receipt check below expects the
        // bare address.
        repo.beginEmailRegistration(stub.url, " dave@example.org ", "password1")
        until { repo.state.value.registrationReceipt != null }
        // Not six digits: refused before any request.
        val sent = stub.requestLog.size
        repo.confirmEmailRegistration("12345")
        // The refused code never put the repository into its loading state.
        assertFalse(repo.state.value.loading)
        assertEquals(sent, stub.requestLog.size)
        // A resend stores the reissued receipt and bumps its revision, restarting the countdown.
        repo.resendRegistration()
        // Waits for the revision to reach 1, the value expected after a single resend, and for
        // loading to end.
        until { repo.state.value.registrationReceiptRevision == 1L && !repo.state.value.loading }
        // Two mails reach the address: the first code and the resent one.
        assertEquals(2, stub.mailbox.all.count { it.to == "dave@example.org" })
        assertEquals("dave@example.org", repo.state.value.registrationReceipt?.email)
        repo.cancelRegistration()
        // Cancelling clears the receipt straight away, so no wait is needed before the check.
        assertNull(repo.state.value.registrationReceipt)
    }

    @Test
    fun recoveryCooldownsFollowTheReceiptAndRetryAfter() {
        stub.createUser("carol", "password1", email = "carol@example.org")
        // The model reads this variable as its clock through the lambda, so the test moves time
        // simply by assigning to it.
        var now = 1_000L
        val model = PasswordRecoveryModel(repo.scope, { true }, { now })
        model.open(stub.url, true)
        model.begin("carol@example.org")
        until { !model.state.value.busy }
        // The resend time is 61_000: the fake clock's 1_000 plus a 60-second cooldown.
        assertEquals(61_000L, model.state.value.resendAtMillis)
        val sent = stub.requestLog.size
        model.resend()                              // still cooling down
        model.confirm("12345", "password2")         // not six digits
        // Neither call reached the server, because both were refused locally.
        assertEquals(sent, stub.requestLog.size)
        // Sends a well-formed six-digit code that differs from the mailed one: "000000", or
        // "111111" if the mailed code happens to be "000000".
        model.confirm("000000".takeIf { it != stub.mailbox.code("carol@example.org") } ?: "111111", "password2")
        until { !model.state.value.busy }
        assertEquals("Код неверен или истёк. Проверьте код или запросите новый.", model.state.value.error)
        // The app's clock has passed the cooldown but the server's has not: its 429 sets a new one.
        now = 61_000L
        // The fake clock now equals resendAtMillis, so the model lets the resend through and the
        // stub answers it.
        model.resend()
        until { !model.state.value.busy }
        assertEquals("Слишком много попыток. Подождите перед повторным запросом.", model.state.value.error)
        // The 429's retry time lies after the fake clock and replaces the resend time, so the
        // countdown now follows the server.
        assertTrue(model.state.value.retryAtMillis > now && model.state.value.resendAtMillis == model.state.value.retryAtMillis)
    }

    @Test
    fun connectionStopsOnShutdownAndOnClose4001() {
        val alice = stub.createUser("alice", "password1")
        val client = APIClient(stub.url, stub.login(alice))
        // The test owns this scope on the main dispatcher, so Signaling's coroutines run as the
        // looper is idled; it is cancelled at the end to stop them.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
        var connected = false
        // The second callback records whether the connection is up; the first one is ignored.
        val signaling = Signaling(scope, { _, _ -> }, { connected = it })
        // The same Signaling object is reconnected for each kind of stop: a server shutdown
        // message, then a socket closed with code 4001.
        for (stop in listOf({ stub.shutdownSockets() }, { stub.dropSockets(alice, 4001) })) {
            signaling.connect(client)
            until { connected }
            stop()
            until { !connected }
            // The ticket count is taken after the drop, so any reconnect attempt made later would
            // raise it.
            val tickets = stub.requestLog.count { it == "POST /api/ws-ticket" }
            // Moves the main looper 30 s forward, then sleeps so that any request a reconnect
            // started could reach the stub.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
            Thread.sleep(300)
            assertFalse(connected)
            // An unchanged ticket count shows that no reconnect was attempted.
            assertEquals(tickets, stub.requestLog.count { it == "POST /api/ws-ticket" })
        }
        scope.cancel()
    }
}
