/*
 * The account jobs through MainActivity's UI against the stub server in-process: sign in on a typed
 * server, the e-mail capabilities of that server, registration with an e-mailed code, password
 * recovery, sign out from the settings dialog, forced sign-out and the live connection.
 */
package ru.zenronor.android

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import stub.StubServer

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
class AccountTest {
    /**
     * Each test instance starts its own stub server, and close() stops it after the test.
     */
    private val stub = StubServer.start()

    /**
     * The rule launches MainActivity before each test, so every test starts on the app's first
     * screen.
     */
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * This is a getter rather than a stored value, because compose.activity exists only once the
     * rule has launched the activity.
     */
    private val repo get() = compose.activity.repo

    @After
    fun close() = stub.close()

    /**
     * On timeout the report prints the repository state with contacts emptied, which keeps the
     * failure message short.
     */
    private fun until(step: Long = 50, condition: () -> Boolean) =
        compose.until(step, report = { "${repo.state.value.copy(contacts = emptyList())}" }, condition = condition)

    /** The node showing [text], scrolled into its list (the main screen's or a dialog's) when not composed yet. */
    private fun find(text: String, substring: Boolean = false): SemanticsNodeInteraction {
        val matcher = hasText(text, substring)
        val lists = compose.onAllNodes(hasScrollToNodeAction())
        // Walks the scrollable lists from the last one found to the first and stops as soon as the
        // node is composed; a scroll inside a list that does not hold the node fails quietly
        // inside runCatching.
        for (i in lists.fetchSemanticsNodes().indices.reversed()) {
            if (compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()) break
            runCatching { lists[i].performScrollToNode(matcher) }
        }
        // If no list held the node, this still returns an interaction, and the caller's assertion
        // or action then fails on it.
        return compose.onNode(matcher)
    }

    /**
     * Matches by substring and returns false instead of throwing when no such node exists.
     */
    private fun shown(text: String) = runCatching { find(text, substring = true).assertExists() }.isSuccess

    /**
     * performTextReplacement replaces the field's whole content, so any earlier text, such as a
     * previous address, is dropped.
     */
    private fun type(label: String, text: String) = find(label).performTextReplacement(text)

    private fun click(text: String) = find(text).performClick()

    /** Types the stub's address as the server and waits for its e-mail capabilities. */
    private fun useStub() {
        type("Адрес сервера", stub.url)
        // The capabilities become non-null only after the app has queried the typed server, so the
        // steps after this see its answer.
        until { repo.state.value.emailCapabilities != null }
    }

    private fun signIn(login: String, password: String) {
        useStub()
        type("Логин или почта", login)
        type("Пароль", password)
        click("Войти")
        // Sign-in counts as done only once the live connection is up, not just when the session is
        // stored.
        until { repo.state.value.connected }
    }

    @Test
    fun signInKeepsSessionShowsChatsAndConnects() {
        val alice = stub.createUser("alice", "password1", "Алиса")
        signIn("alice", "password1")
        compose.onNodeWithText("Чаты").assertExists()
        assertEquals(alice.id, repo.secure.session()?.user?.id)
        assertEquals(stub.url, repo.secure.session()?.server)
        // A WebSocket request carrying a ticket shows that the live connection went to the stub.
        assertTrue(stub.requestLog.any { it.startsWith("GET /ws?ticket=") })
    }

    @Test
    fun serverAddressTurnsEmailFeaturesOnAndOff() {
        useStub()
        until { shown("Создать аккаунт по почте") }
        // Nothing listens there, so the capabilities stay unknown and registration is off.
        type("Адрес сервера", "https://127.0.0.1:9")
        until { shown("Регистрация по почте на этом сервере недоступна.") }
        // The recovery screen repeats the check for the unreachable server and shows its own
        // unavailability text.
        click("Забыли пароль?")
        until { shown("Восстановление по почте сейчас недоступно на этом сервере.") }
    }

    @Test
    fun registrationWithEmailedCodeSignsTheNewUserIn() {
        useStub()
        click("Создать аккаунт по почте")
        type("Адрес электронной почты", "bob@example.org")
        type("Пароль", "password1")
        click("Получить код")
        until { shown("Код отправлен на bob@example.org") }
        assertTrue(shown("Отправить код ещё раз через"))
        // Same approach as elsewhere: a six-digit code that is certain to differ from the mailed
        // one.
        type("Код из письма", if (stub.mailbox.code("bob@example.org") == "000000") "111111" else "000000")
        click("Подтвердить почту")
        // The wrong code shows up as a repository error before the real code is tried.
        until { repo.state.value.error.isNotEmpty() }
        type("Код из письма", stub.mailbox.code("bob@example.org")!!)
        click("Подтвердить почту")
        until { repo.state.value.connected }
        // The new account's username is expected to be the part of the address before the @, here
        // "bob".
        assertEquals("bob", repo.state.value.session?.user?.username)
    }

    @Test
    fun passwordRecoveryReturnsToSignInWithTheEmail() {
        stub.createUser("carol", "password1", "Кэрол", email = "carol@example.org")
        useStub()
        click("Забыли пароль?")
        type("Адрес электронной почты", "carol@example.org")
        click("Получить код")
        until { shown("Код из письма") }
        type("Код из письма", stub.mailbox.code("carol@example.org")!!)
        type("Новый пароль", "password2")
        type("Повторите пароль", "password2")
        click("Сменить пароль")
        until { shown("Пароль изменён. Войдите с новым паролем.") }
        // Back on the sign-in screen, the login field already holds the address used for recovery.
        compose.onNodeWithText("carol@example.org").assertExists()
        type("Пароль", "password2")
        click("Войти")
        until { repo.state.value.connected }
    }

    @Test
    fun signOutFromSettingsUnregistersTheDevice() {
        stub.createUser("alice", "password1")
        signIn("alice", "password1")
        // Settings is an icon, so it is found by its content description rather than by text.
        compose.onNodeWithContentDescription("Настройки").performClick()
        click("Выйти из аккаунта")
        // find matches the whole text by default, so this hits the confirmation button and not
        // "Выйти из аккаунта".
        click("Выйти")
        until { stub.requestLog.contains("POST /api/logout") }
        // Sign-out also deletes the device registration on the server, not just the session.
        assertTrue(stub.requestLog.contains("DELETE /api/android/devices"))
        assertNull(repo.secure.session())
        until { shown("Войдите в аккаунт") }
    }

    @Test
    fun revokedSessionSignsOut() {
        val alice = stub.createUser("alice", "password1")
        signIn("alice", "password1")
        // Once the stub revokes alice's session, the app has to notice it by itself; the test only
        // waits for the session to go.
        stub.revoke(alice)
        until { repo.state.value.session == null }
        until { shown("Войдите в аккаунт") }
        assertNull(repo.secure.session())
    }

    @Test
    fun droppedConnectionReconnectsAndFetchesTheListsAgain() {
        val alice = stub.createUser("alice", "password1")
        signIn("alice", "password1")
        fun count(request: String) = stub.requestLog.count { it == request }
        // Baseline counts are taken before the drop, so the waits below detect new requests only.
        val tickets = count("POST /api/ws-ticket")
        val fetched = count("GET /api/contacts")
        stub.dropSockets(alice)
        // A new ticket means a new attempt after the backoff; the snapshot on it refetches the lists.
        until(step = 250) { repo.state.value.connected && count("POST /api/ws-ticket") > tickets }
        until { count("GET /api/contacts") > fetched }
    }
}
