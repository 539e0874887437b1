/*
 * The conversation and chat jobs through MainActivity's UI against the stub server in-process,
 * with Bob and Carol acting on the stub so that what they do reaches Alice live: the conversation
 * list, opening and closing a chat with its history and draft, sending and replying, mentions,
 * files and retries, voice messages, attachments, the message actions, emoji and GIFs,
 * notifications, the start from the local cache and the order of queued sends.
 */
package ru.zenronor.android

import androidx.core.content.FileProvider
import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.percentOffset
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.unit.dp
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.time.Duration
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import stub.StubServer
import stub.StubUser

/**
 * Robolectric UI tests drive MainActivity against a StubServer that each test instance starts for
 * itself. Each test seeds users, friendships, groups and messages on the stub, signs Alice in
 * through the repository, and then acts only through Compose semantics nodes. The checks read both
 * sides: the app's `repo.state`, and the stub's stored messages, request log and blobs. `signIn`
 * must run before any screen helper, and `open` must run before `composer` or `longPress`. The
 * stub is closed after every test.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
@Config(qualifiers = TALL)
class ChatTest {
    /**
     * Launches MainActivity for each test. `ui.activity.repo` is the repository every helper reads
     * and drives.
     */
    @get:Rule val ui = createAndroidComposeRule<MainActivity>()
    /**
     * Property initializers and the `init` block run in declaration order. The stub therefore
     * exists before the users below are created on it, and before the rule starts the activity.
     */
    private val stub = StubServer.start()

    // FileProvider keeps its paths per authority in a static map that outlives each test's application
    // (and so its cache and files directories) under Robolectric: start each test without it.
    init { (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear() }
    /**
     * The passwords here must match the ones `signIn` and the other accounts log in with. The
     * display names are what the UI shows and what the tests search for.
     */
    private val alice = stub.createUser("alice", "password1", name = "Алиса")
    private val bob = stub.createUser("bob", "password2", name = "Боб")
    private val carol = stub.createUser("carol", "password3", name = "Карина")

    /**
     * Stops the stub after each test, so every test starts with an empty server.
     */
    @After
    fun close() = stub.close()

    /**
     * A getter rather than a stored value, so it always reads the current activity's repository.
     */
    private val repo get() = ui.activity.repo

    /**
     * Authentication runs on the UI thread. The wait needs both a session and a live connection,
     * and then the "Чаты" title, before any test touches the screen.
     */
    private fun signIn() {
        ui.runOnUiThread { repo.authenticate(stub.url, alice.username, "password1") }
        waitUntil { repo.state.value.session != null && repo.state.value.connected }
        waitFor("Чаты")
    }

    /**
     * On a timeout, the report prints the whole semantics tree at unlimited depth, so the failure
     * shows what was on screen.
     */
    private fun waitUntil(condition: () -> Boolean) = ui.until(report = { ui.onAllNodes(isRoot()).printToString(Int.MAX_VALUE) }, condition = condition)

    /**
     * Matches by substring, so "Боб" also matches a preview like "Привет от Боба". `gone("Боб")`
     * therefore needs both the name and such previews to disappear.
     */
    private fun shown(text: String) = ui.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(text: String) = waitUntil { shown(text) }

    private fun gone(text: String) = waitUntil { !shown(text) }

    /**
     * Returns the top edge, in root coordinates, of the first node with exactly this text; a
     * smaller value means higher on screen. It throws if no node matches.
     */
    private fun top(text: String) = ui.onAllNodesWithText(text).fetchSemanticsNodes().first().boundsInRoot.top

    /**
     * The chat screen is taken as open once its back button "Назад к чатам" exists.
     */
    private fun open(name: String) {
        waitFor(name)
        ui.onNodeWithText(name).performClick()
        waitUntil { ui.onAllNodes(hasContentDescription("Назад к чатам")).fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * The message field is found as the editable node that is not the conversation search field,
     * which is matched by its "Поиск" text.
     */
    private fun composer() = ui.onNode(hasSetTextAction() and !hasText("Поиск"))

    /** Holds a finger on the text (the message text itself, below its bubble) while the looper's clock moves on. */
    private fun longPress(text: String) {
        // Uses the unmerged tree so the touch lands on the text node itself rather than on the
        // merged bubble.
        val node = ui.onNodeWithText(text, substring = true, useUnmergedTree = true)
        node.performTouchInput { down(center) }
        // The main looper's clock moves 800 ms while the finger stays down, so the long-click
        // timeout fires before the release.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800))
        // The release is stamped 800 ms later as well, so the gesture reads as a hold rather than
        // a tap.
        node.performTouchInput { advanceEventTime(800); up() }
    }

    /**
     * Reads the messages as the stub stores them for this user's conversation with the peer. A
     * peer is either a user id or a group id.
     */
    private fun messages(user: StubUser, peer: String) = stub.messages(user, peer)

    private fun texts(user: StubUser, peer: String) = messages(user, peer).map { it.text() }

    /**
     * Throws if a message has no "text" key. A deleted message still has one, with an empty value.
     */
    private fun JsonObject.text() = getValue("text").jsonPrimitive.content

    /**
     * Attachment names come back in the order the message lists them.
     */
    private fun JsonObject.names() = (getValue("attachments") as JsonArray).map { (it as JsonObject).getValue("name").jsonPrimitive.content }

    /**
     * Logs in on the stub and builds a real APIClient, so Bob or another account can act through
     * the same API the app uses.
     */
    private fun api(user: StubUser) = APIClient(stub.url, stub.login(user))

    /** Bob sends Alice a message with these files, uploaded as he would. */
    private fun bobSends(text: String, vararg files: Pair<String, ByteArray>) = runBlocking {
        val client = api(bob)
        val ids = files.map { (name, bytes) ->
            val file = File.createTempFile("bob", ".upload").apply { writeBytes(bytes) }
            client.uploadCopiedAttachment(file, name, if (name.endsWith(".png")) "image/png" else if (name.endsWith(".m4a")) "audio/mp4" else "application/pdf").id
        }
        // The message is posted raw, referring to the uploaded attachments by their ids.
        client.raw("/api/messages", "POST", obj("peerId" to alice.id, "text" to text, "attachments" to ids))
    }

    @Test
    fun conversationListPinsUnreadSearchAndLiveEvents() {
        stub.befriend(alice, bob)
        stub.befriend(alice, carol)
        // Carol's two messages are sent after Bob's, so her chat is the newest and both of hers
        // are unread.
        stub.sendMessage(bob, alice.id, "Привет от Боба")
        stub.sendMessage(carol, alice.id, "Первое")
        stub.sendMessage(carol, alice.id, "Второе от Карины")
        signIn()
        waitFor("Второе от Карины")
        // Newest first, with Carol's two unread messages counted.
        assertTrue(top("Карина") < top("Боб"))
        // Exact-text match on the unread badge for Carol's two messages.
        ui.onNodeWithText("2").assertExists()
        // Picks the pin button inside Bob's row, which is found by an ancestor whose text contains
        // "Боб".
        ui.onNode(hasContentDescription("Закрепить чат") and hasAnyAncestor(hasText("Боб", substring = true))).performClick()
        waitUntil { top("Боб") < top("Карина") }
        // A live message from Carol updates her preview; the pinned chat stays first.
        stub.sendMessage(carol, alice.id, "Третье")
        waitFor("Третье")
        assertTrue(top("Боб") < top("Карина"))
        // The search takes a login prefix after "@": "@car" keeps Carol (login carol) and drops
        // Bob.
        ui.onNodeWithText("Поиск").performTextInput("@car")
        gone("Боб")
        ui.onNodeWithText("Карина").assertExists()
    }

    @Test
    fun chatOpensWithHistoryAndDraftMarksReadAndCloses() {
        stub.befriend(alice, bob)
        // Sends 60 messages, numbered 0 to 59, so the history is longer than one page.
        repeat(60) { stub.sendMessage(bob, alice.id, "Письмо $it") }
        signIn()
        open("Боб")
        waitFor("Письмо 59")
        // The open chat is read up to its newest message.
        waitUntil { repo.state.value.summaries[bob.id]?.unread == 0 }
        // Marking the chat read must reach the server, not only the local count.
        assertTrue(stub.requestLog.any { it.startsWith("POST /api/read-state") })
        // The first page holds 50; reaching its top loads the older ten.
        ui.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Письмо 10"))
        waitUntil { repo.state.value.histories[bob.id].orEmpty().size == 60 }
        composer().performTextInput("черновик")
        ui.onNodeWithContentDescription("Назад к чатам").performClick()
        waitFor("Чаты")
        val session = repo.state.value.session!!
        // The draft is saved in SecureStore under a key built from the server, Alice's id and
        // Bob's id.
        assertEquals("черновик", SecureStore(ui.activity).get(draftKey(session.server, session.user.id, bob.id)))
        open("Боб")
        // Reopening the chat restores the draft into the field.
        waitFor("черновик")
    }

    @Test
    fun textIsSentWithImeSendAndAsReply() {
        stub.befriend(alice, bob)
        stub.sendMessage(bob, alice.id, "Как дела?")
        signIn()
        open("Боб")
        composer().performTextInput("Отлично")
        // The keyboard's IME action sends the text without the send button.
        composer().performImeAction()
        waitUntil { "Отлично" in texts(bob, alice.id) }
        // After the send, the draft is kept as an empty string rather than removed, and nothing is
        // left outgoing.
        waitUntil { repo.state.value.outgoing.isEmpty() && repo.state.value.drafts[bob.id] == "" }
        longPress("Как дела?")
        ui.onNodeWithText("Ответить").performClick()
        waitFor("Ответ на сообщение")
        composer().performTextInput("А у тебя?")
        ui.onNodeWithContentDescription("Отправить").performClick()
        waitUntil { "А у тебя?" in texts(bob, alice.id) }
        // The reply's replyTo holds the id of Bob's message, the first one in the conversation.
        assertEquals(messages(bob, alice.id).first()["id"], messages(bob, alice.id).last()["replyTo"])
    }

    @Test
    fun mentionPickerInsertsTheLoginAndTheMentionOpensAProfile() {
        // The returned group id is also the peer key for its drafts and its messages on the stub.
        val group = stub.createGroup(alice, "Поход", bob, carol)
        signIn()
        open("Поход")
        composer().performTextInput("Привет @bo")
        waitFor("Упомянуть")
        ui.onNodeWithText("@bob").performClick()
        // Picking "@bob" replaces the typed "@bo" and adds a trailing space.
        waitUntil { repo.state.value.drafts[group] == "Привет @bob " }
        ui.onNodeWithContentDescription("Отправить").performClick()
        waitUntil { "Привет @bob " in texts(alice, group) }
        // The mention in the sent bubble is a link to Bob's profile.
        waitUntil { ui.onAllNodesWithText("Привет @bob", substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        // The tap lands 85% of the way across the text, where "@bob" sits at the end of "Привет
        // @bob", so it hits the link rather than plain text.
        ui.onNodeWithText("Привет @bob", substring = true, useUnmergedTree = true).performTouchInput { click(percentOffset(0.85f, 0.5f)) }
        waitFor("Профиль")
        ui.onNodeWithText("Закрыть").performClick()
        gone("Профиль")
    }

    @Test
    fun pickedFilesAreStagedUploadedWithProgressAndAFailedSendIsRetried() {
        stub.befriend(alice, bob)
        signIn()
        open("Боб")
        // The photo comes as a document provider's content:// address, the report as a file.
        val photo = File(ui.activity.cacheDir, "attachments/photo.png").apply { parentFile!!.mkdirs(); writeBytes(png()) }
        // The report is only a path here; its file is written later, after the first send has
        // failed.
        val report = File(ui.activity.cacheDir, "report.pdf")
        ui.onNodeWithContentDescription("Прикрепить файл").performClick()
        // Attaching starts an activity for a result. Its intent is reused to deliver the picked
        // documents.
        val picker = shadowOf(ui.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        val document = FileProvider.getUriForFile(ui.activity, "ru.zenronor.android.files", photo)
        val picked = ClipData.newRawUri("", document).apply { addItem(ClipData.Item(Uri.fromFile(report))) }
        ui.runOnUiThread { shadowOf(ui.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().apply { clipData = picked }) }
        // Each staged item has its own "Убрать фото" remove button, the PDF included, so two
        // staged files give two.
        waitUntil { ui.onAllNodes(hasContentDescription("Убрать фото")).fetchSemanticsNodes().size == 2 }
        val progress = mutableSetOf<Int>()
        // Records every progress value that any outgoing item shows, for the assertion at the end.
        repo.scope.launch { repo.state.collect { state -> state.outgoing.forEach { progress += it.progress } } }
        composer().performTextInput("Смотри")
        ui.onNodeWithContentDescription("Отправить").performClick()
        // The report is not there yet, so the send fails and waits for a retry.
        waitFor("Повторить")
        report.writeText("отчёт")
        ui.onNodeWithText("Повторить").performClick()
        // Exactly one message arrives: the failed attempt posted nothing to the stub.
        waitUntil { texts(bob, alice.id) == listOf("Смотри") }
        assertEquals(listOf("photo.png", "report.pdf"), messages(bob, alice.id).single().names())
        val sent = (messages(bob, alice.id).single().getValue("attachments") as JsonArray).first() as JsonObject
        assertArrayEquals(photo.readBytes(), stub.blobs.getValue(sent.getValue("id").jsonPrimitive.content).bytes)
        waitUntil { repo.state.value.outgoing.isEmpty() }
        // At least one progress value from 1 to 100 must have been seen; the set is printed if the
        // check fails.
        assertTrue(progress.toString(), progress.any { it in 1..100 })
    }

    @Test
    fun voiceIsHeldLockedWarnedAboutAndSentOrDiscarded() {
        stub.befriend(alice, bob)
        // The recorder needs RECORD_AUDIO granted, or holding the mic button does not start it.
        shadowOf(ui.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        signIn()
        open("Боб")
        // Holds the microphone, gives the recording some bytes, and slides up past 56 dp, which
        // locks it: the release leaves it recording.
        fun recordAndLock() {
            ui.onNodeWithContentDescription("Записать голосовое").performTouchInput { down(center) }
            // The recording has started, so its voice- file now exists in the cache directory.
            waitUntil { repo.state.value.recording }
            // Exactly one voice- file is expected. It gets 4096 bytes so the recording is not
            // empty when sent.
            ui.activity.cacheDir.listFiles()!!.single { it.name.startsWith("voice-") }.writeBytes(ByteArray(4096) { 1 })
            // Moves 80 dp upward, more than the 56 dp lock threshold, then releases.
            ui.onNodeWithContentDescription("Отправить голосовое").performTouchInput { moveBy(Offset(0f, -80.dp.toPx())); advanceEventTime(500); up() }
        }
        recordAndLock()
        waitFor("Запись без удержания")
        // Three seconds without a sound raise the silence warning, which keeps it for review.
        waitFor("Нет звука с микрофона")
        // Sending a recording flagged as silent asks for a confirmation first.
        ui.onNodeWithContentDescription("Отправить голосовое").performClick()
        waitFor("В конце тишина. Проверьте запись.")
        ui.onNodeWithText("Отправить").performClick()
        waitUntil { messages(bob, alice.id).size == 1 }
        assertTrue(messages(bob, alice.id).single().names().single().startsWith("voice-"))
        // After the send, the recording's file reference is cleared.
        waitUntil { repo.state.value.voiceFile == null }
        // A microphone taken away while recording stops it as interrupted; this one is deleted.
        recordAndLock()
        // Revoking the permission while recording is what interrupts it.
        shadowOf(ui.activity.application).denyPermissions(Manifest.permission.RECORD_AUDIO)
        waitFor("Запись прервалась. Проверьте звук перед отправкой.")
        ui.onNodeWithText("Удалить").performClick()
        waitUntil { repo.state.value.voiceFile == null }
        // The discarded recording sent nothing, so the first voice message is still the only one.
        assertEquals(1, messages(bob, alice.id).size)
    }

    @Test
    fun aSlideLeftCancelsTheRecording() {
        stub.befriend(alice, bob)
        shadowOf(ui.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        signIn()
        open("Боб")
        ui.onNodeWithContentDescription("Записать голосовое").performTouchInput { down(center) }
        waitUntil { repo.state.value.recording }
        // A 100 dp slide to the left cancels the recording instead of locking it.
        ui.onNodeWithContentDescription("Отправить голосовое").performTouchInput { moveBy(Offset(-100.dp.toPx(), 0f)); up() }
        waitUntil { !repo.state.value.recording }
        assertEquals(null, repo.state.value.voiceFile)
        // Cancelling also deletes the voice- file from the cache.
        assertTrue(ui.activity.cacheDir.listFiles()!!.none { it.name.startsWith("voice-") })
    }

    @Test
    fun voiceAttachmentsPlayAndSeek() {
        stub.befriend(alice, bob)
        // Every media source reports a duration of 65 000, so the player has a length to seek
        // within.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(65_000, 0) }
        // The file name starts with "voice-" and ends in ".m4a", so it goes up as audio/mp4 and
        // shows as a voice message.
        bobSends("", "voice-1.m4a" to ByteArray(2048) { 2 })
        signIn()
        open("Боб")
        ui.onNodeWithContentDescription("Воспроизвести голосовое").performClick()
        // The seek bar exists only once playback has started.
        waitUntil { ui.onAllNodes(hasContentDescription("Перемотка голосового сообщения")).fetchSemanticsNodes().isNotEmpty() }
        ui.onNodeWithContentDescription("Пауза").assertExists()
        // Seeks to 30 000 of the 65 000. The position text is then matched by its prefix "0:3".
        ui.onNodeWithContentDescription("Перемотка голосового сообщения").performSemanticsAction(SemanticsActions.SetProgress) { it(30_000f) }
        waitFor("0:3")
    }

    @Test
    fun imagesShowInlineAndFullScreenAndOtherFilesOpenInAnotherApp() {
        stub.befriend(alice, bob)
        bobSends("Фото и план", "cat.png" to png(), "plan.pdf" to "план".toByteArray())
        signIn()
        open("Боб")
        waitFor("plan.pdf")
        // The inline preview downloads the image (Robolectric's legacy ImageDecoder cannot decode a
        // file, so the tile ends on its retry button); a tap on the tile opens the full-screen viewer.
        val image = repo.state.value.histories[bob.id]!!.single().attachments.first()
        waitUntil { "GET /api/attachments/${image.id}" in stub.requestLog }
        // The image tile is the node that has a long click but no text; message text nodes carry
        // Text, so they are excluded.
        ui.onNode(SemanticsMatcher("image") { SemanticsActions.OnLongClick in it.config && SemanticsProperties.Text !in it.config })
            .performTouchInput { click(Offset(10f, 10f)) }
        waitUntil { ui.onAllNodes(hasContentDescription("Закрыть")).fetchSemanticsNodes().isNotEmpty() }
        ui.onNodeWithContentDescription("Закрыть").performClick()
        // Closing the viewer must not leave its error message behind.
        gone("Не удалось открыть фото")
        ui.onNodeWithText("plan.pdf").performClick()
        var chooser: Intent? = null
        // Keeps the first activity that has been started, which is the chooser.
        waitUntil { shadowOf(ui.activity).nextStartedActivity?.also { chooser = it } != null }
        assertEquals(Intent.ACTION_CHOOSER, chooser!!.action)
        val view = chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("application/pdf", view.type)
        // The file is handed to other apps through a content URI from the app's own ".files"
        // authority, with the PDF MIME type.
        assertEquals("${ui.activity.packageName}.files", view.data!!.authority)
    }

    @Test
    fun theActionsSheetReactsRepliesCopiesForwardsPinsEditsAndDeletes() {
        stub.befriend(alice, bob)
        stub.befriend(alice, carol)
        stub.sendMessage(bob, alice.id, "Давай встретимся")
        signIn()
        open("Боб")
        waitFor("Давай встретимся")
        longPress("Давай встретимся")
        // Tapping a quick reaction in the sheet adds it at once.
        ui.onNodeWithText("❤️").performClick()
        waitFor("❤️ 1")
        longPress("Давай встретимся")
        ui.onNodeWithText("Выбрать реакцию").performClick()
        waitFor("Поиск эмодзи")
        // The emoji search takes Russian words: "палец" finds 👍.
        ui.onNode(hasSetTextAction() and hasText("Поиск эмодзи")).performTextInput("палец")
        waitFor("👍")
        ui.onNodeWithText("👍").performClick()
        waitFor("👍 1")
        // Both reactions end up on Bob's single message.
        assertEquals(setOf("❤️", "👍"), repo.state.value.histories[bob.id]!!.single().reactions.map { it.emoji }.toSet())
        longPress("Давай встретимся")
        ui.onNodeWithText("Копировать").performClick()
        assertEquals("Давай встретимся", ui.activity.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        longPress("Давай встретимся")
        ui.onNodeWithText("Переслать").performClick()
        waitFor("Переслать в чат")
        ui.onNodeWithText("Карина").performClick()
        // Forwarding posts a new message from Alice to Carol with the same text.
        waitUntil { texts(alice, carol.id) == listOf("Давай встретимся") }
        gone("Переслать в чат")
        longPress("Давай встретимся")
        ui.onNodeWithText("Закрепить").performClick()
        // Pinning shows the "Закреплено" banner; unpinning below removes it.
        waitFor("Закреплено")
        longPress("Давай встретимся")
        ui.onNodeWithText("Открепить").performClick()
        gone("Закреплено")
        composer().performTextInput("Мой текст")
        composer().performImeAction()
        // Only the server's message can be edited: wait until the pending bubble has become it.
        waitUntil { ui.activity.repo.state.value.outgoing.isEmpty() && "Мой текст" in texts(alice, bob.id) }
        waitFor("Мой текст")
        longPress("Мой текст")
        ui.onNodeWithText("Изменить").performClick()
        waitFor("Изменение сообщения")
        composer().performTextReplacement("Исправлено")
        ui.onNodeWithContentDescription("Отправить").performClick()
        // The edited message shows the "изм." mark.
        waitFor("изм.")
        assertTrue("Исправлено" in texts(alice, bob.id))
        longPress("Исправлено")
        ui.onNodeWithText("Удалить").performClick()
        waitFor("Удалить сообщение?")
        ui.onNodeWithText("Удалить").performClick()
        gone("Исправлено")
        // The deleted message stays on the stub with empty text. The check is on Alice's side:
        // Bob's message, then the deleted one.
        assertEquals(listOf("Давай встретимся", ""), texts(alice, bob.id))
    }

    @Test
    fun emojiAreSearchedAndInsertedWithVariantsAndAGifIsSent() {
        stub.befriend(alice, bob)
        signIn()
        open("Боб")
        ui.onNodeWithContentDescription("Эмодзи и GIF").performClick()
        waitFor("Поиск эмодзи")
        ui.onNode(hasSetTextAction() and hasText("Поиск эмодзи")).performTextInput("сердце")
        // The search narrows the grid, so 😀 leaves it.
        gone("😀")
        ui.onNodeWithText("❤️").performClick()
        waitUntil { repo.state.value.drafts[bob.id] == "❤️" }
        // The emoji search field now holds "сердце", so it is found by that text.
        ui.onNode(hasSetTextAction() and hasText("сердце")).performTextReplacement("палец вверх")
        // A long press on an emoji opens its variants, with its full name.
        longPress("👍")
        waitFor("большой палец вверх")
        ui.onNodeWithText("👍\uD83C\uDFFD").performClick()
        // The variant is appended to the existing draft after the ❤️.
        waitUntil { repo.state.value.drafts[bob.id] == "❤️👍\uD83C\uDFFD" }
        ui.onNodeWithText("ГИФ").performClick()
        waitFor("Котик машет лапой")
        // Refused while Bob is no friend on the server: the sheet stays and shows why.
        synchronized(stub.lock) { stub.friends -= setOf(alice.id, bob.id) }
        ui.onNodeWithText("Котик машет лапой").performClick()
        waitFor("Писать можно только друзьям и в свои группы")
        stub.befriend(alice, bob)
        ui.onNodeWithText("Котик машет лапой").performClick()
        waitUntil { messages(bob, alice.id).size == 1 }
        assertEquals("Котик машет лапой.gif", messages(bob, alice.id).single().names().single())
        // A successful GIF send closes the sheet.
        gone("ГИФ")
    }

    @Test
    fun aNewMessageNotifiesAndItsTapOpensTheChat() {
        stub.befriend(alice, bob)
        signIn()
        // A message from someone not yet among the loaded contacts is dropped, as upsert has it.
        waitFor("Боб")
        stub.sendMessage(bob, alice.id, "Ты где?")
        val manager = shadowOf(ui.activity.getSystemService(NotificationManager::class.java))
        // Waits for a notification whose text is the message body.
        waitUntil { manager.allNotifications.any { it.extras.getString(Notification.EXTRA_TEXT) == "Ты где?" } }
        val notification = manager.allNotifications.single()
        assertEquals("Боб", notification.extras.getString(Notification.EXTRA_TITLE))
        // The notification's tap target is the intent saved in its PendingIntent.
        val tap = shadowOf(notification.contentIntent).savedIntent
        // Hands the tap intent to the activity, as a launch from the notification would.
        ui.runOnUiThread { ui.activity.deliver(tap) }
        waitUntil { repo.state.value.selectedPeer == bob.id }
        // Opening the chat clears its notification.
        waitUntil { manager.allNotifications.isEmpty() }
        // A message in the open chat does not notify.
        stub.sendMessage(bob, alice.id, "Я тут")
        waitFor("Я тут")
        assertTrue(manager.allNotifications.isEmpty())
    }

    @Test
    fun theAppStartsFromItsCacheWhenTheServerIsGone() {
        stub.befriend(alice, bob)
        stub.sendMessage(bob, alice.id, "Сохранено на устройстве")
        signIn()
        open("Боб")
        waitFor("Сохранено на устройстве")
        val session = repo.state.value.session!!
        // Waits until the directory snapshot for this session has been written to SecureStore.
        waitUntil { SecureStore(ui.activity).get(DirectorySnapshot.key(session)) != null }
        // A new start of the app with the server gone begins with the cached chats.
        stub.close()
        var restarted: AppState? = null
        // A fresh repository is built on the UI thread. Its first state already holds the cached
        // contacts, summaries and history.
        ui.runOnUiThread { restarted = AppRepository(ui.activity.application).state.value }
        // With the stub closed, the new repository starts without a connection.
        assertFalse(restarted!!.connected)
        assertEquals(listOf("Боб"), restarted!!.contacts.map { it.name })
        assertEquals("Сохранено на устройстве", restarted!!.summaries[bob.id]?.lastMessage?.text)
        assertEquals(listOf("Сохранено на устройстве"), restarted!!.histories[bob.id]!!.map { it.text })
    }

    @Test
    fun queuedSendsToOnePeerGoOutInOrder() {
        stub.befriend(alice, bob)
        signIn()
        open("Боб")
        // Four million bytes make the first send's upload slow, so a text-only second send could
        // overtake it if sends were not queued per peer.
        val large = File(ui.activity.cacheDir, "large.bin").apply { writeBytes(ByteArray(4_000_000) { 3 }) }
        ui.runOnUiThread {
            // Both sends are queued in the same UI-thread task, the attachment-laden one first.
            repo.sendMessage(bob.id, listOf(Uri.fromFile(large)), override = "первое")
            repo.sendMessage(bob.id, override = "второе")
        }
        waitUntil { texts(bob, alice.id).size == 2 }
        assertEquals(listOf("первое", "второе"), texts(bob, alice.id))
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun stagedImagesGoWithHardwareEnter() {
        stub.befriend(alice, bob)
        signIn()
        open("Боб")
        val photo = File(ui.activity.cacheDir, "photo.png").apply { writeBytes(png()) }
        ui.onNodeWithContentDescription("Прикрепить файл").performClick()
        val picker = shadowOf(ui.activity).nextStartedActivityForResult
        // A single picked file arrives as the intent's data, without ClipData.
        ui.runOnUiThread { shadowOf(ui.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo))) }
        waitUntil { ui.onAllNodes(hasContentDescription("Убрать фото")).fetchSemanticsNodes().size == 1 }
        // Clicks the field first so it holds focus for the key event.
        composer().performClick()
        // A hardware Enter sends the staged image even though the field is empty.
        composer().performKeyInput { pressKey(Key.Enter) }
        waitUntil { messages(bob, alice.id).size == 1 }
        assertEquals(listOf("photo.png"), messages(bob, alice.id).single().names())
    }
}
