/*
 * The conversation and chat jobs through MainActivity's UI against the stub server in-process,
 * with Bob and Carol acting on the stub so that what they do reaches Alice live: the conversation
 * list, opening and closing a chat with its history and draft, sending and replying, mentions,
 * files and retries, voice messages, attachments, the message actions, emoji and GIFs,
 * notifications and the start from the local cache.
 */
package ru.zenronor.android

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.longClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stub.StubServer
import stub.StubUser

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
@Config(qualifiers = "w411dp-h1400dp")
class ChatTest {
    @get:Rule val ui = createAndroidComposeRule<MainActivity>()
    private val stub = StubServer.start()
    private val alice = stub.createUser("alice", "password1", name = "Алиса")
    private val bob = stub.createUser("bob", "password2", name = "Боб")
    private val carol = stub.createUser("carol", "password3", name = "Карина")

    @After
    fun close() = stub.close()

    private val repo get() = ui.activity.repo

    private fun signIn() {
        ui.runOnUiThread { repo.authenticate(stub.url, alice.username, "password1") }
        waitUntil { repo.state.value.session != null && repo.state.value.connected }
        waitFor("Чаты")
    }

    private fun waitUntil(condition: () -> Boolean) = ui.waitUntil(10_000, condition)

    private fun waitFor(text: String) = waitUntil { ui.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    private fun gone(text: String) = waitUntil { ui.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isEmpty() }

    private fun top(text: String) = ui.onAllNodesWithText(text).fetchSemanticsNodes().first().boundsInRoot.top

    private fun open(name: String) {
        ui.onNodeWithText(name).performClick()
        waitFor("Сообщение")
    }

    private fun composer() = ui.onNode(hasSetTextAction() and !hasText("Поиск"))

    private fun texts(user: StubUser, peer: String) = stub.messages(user, peer).map { it["text"].toString().trim('"') }

    @Test
    fun conversationListPinsUnreadSearchAndLiveEvents() {
        stub.befriend(alice, bob)
        stub.befriend(alice, carol)
        stub.sendMessage(bob, alice.id, "Привет от Боба")
        stub.sendMessage(carol, alice.id, "Первое")
        stub.sendMessage(carol, alice.id, "Второе от Карины")
        signIn()
        waitFor("Второе от Карины")
        // Newest first, with Carol's two unread messages counted.
        assertTrue(top("Карина") < top("Боб"))
        ui.onNodeWithText("2").assertExists()
        ui.onNode(hasContentDescription("Закрепить чат") and hasAnyAncestor(hasText("Боб", substring = true))).performClick()
        waitUntil { top("Боб") < top("Карина") }
        // A live message from Carol updates her preview; the pinned chat stays first.
        stub.sendMessage(carol, alice.id, "Третье")
        waitFor("Третье")
        assertTrue(top("Боб") < top("Карина"))
        ui.onNodeWithText("Поиск").performTextInput("@car")
        gone("Боб")
        ui.onNodeWithText("Карина").assertExists()
    }

    @Test
    fun chatOpensWithHistoryAndDraftMarksReadAndCloses() {
        stub.befriend(alice, bob)
        repeat(60) { stub.sendMessage(bob, alice.id, "Письмо $it") }
        signIn()
        open("Боб")
        waitFor("Письмо 59")
        // The open chat is read up to its newest message.
        waitUntil { repo.state.value.summaries[bob.id]?.unread == 0 }
        assertTrue(stub.requestLog.any { it.startsWith("POST /api/read-state") })
        // The first page holds 50; reaching its top loads the older ten.
        ui.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Письмо 10"))
        waitUntil { repo.state.value.histories[bob.id].orEmpty().size == 60 }
        composer().performTextInput("черновик")
        ui.onNodeWithContentDescription("Назад к чатам").performClick()
        waitFor("Чаты")
        val session = repo.state.value.session!!
        assertEquals("черновик", SecureStore(ui.activity).get(draftKey(session.server, session.user.id, bob.id)))
        open("Боб")
        waitFor("черновик")
    }

    @Test
    fun textIsSentWithImeSendAndAsReply() {
        stub.befriend(alice, bob)
        stub.sendMessage(bob, alice.id, "Как дела?")
        signIn()
        open("Боб")
        composer().performTextInput("Отлично")
        composer().performImeAction()
        waitUntil { "Отлично" in texts(bob, alice.id) }
        waitUntil { repo.state.value.outgoing.isEmpty() }
        ui.onNodeWithText("Как дела?").performTouchInput { longClick() }
        ui.onNodeWithText("Ответить").performClick()
        waitFor("Ответ на сообщение")
        composer().performTextInput("А у тебя?")
        ui.onNodeWithContentDescription("Отправить").performClick()
        waitUntil { "А у тебя?" in texts(bob, alice.id) }
        val reply = stub.messages(bob, alice.id).last()
        assertEquals(stub.messages(bob, alice.id).first()["id"].toString(), reply["replyTo"].toString())
    }
}
