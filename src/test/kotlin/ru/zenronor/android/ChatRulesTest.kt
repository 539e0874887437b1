/*
 * The rules the chat jobs rest on: how fetched history merges with local changes, the order and
 * search of the conversation list and its previews, finding and inserting @-mentions, which links
 * and mentions become clickable, the voice button's gesture thresholds and silence detection, and
 * GIF search paging and retry.
 */
package ru.zenronor.android

import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
class ChatRulesTest {
    private fun message(id: Long, text: String = "", peer: String = "p") = Message(id, "u", peer, text)

    @Test
    fun fetchedHistoryMergesAroundLocalChangesAndBulkDeletes() {
        // Row 7 was edited locally while the request ran, so the fetched copy loses; 8 is
        // replaced and 9 added.
        val merged = mergeHistory(
            fetched = listOf(message(7, "server"), message(8, "server"), message(9, "new")),
            current = listOf(message(7, "local edit"), message(8, "old")),
            atStart = listOf(message(7, "old"), message(8, "old")),
        )
        assertEquals(listOf("local edit", "server", "new"), merged.map { it.text })
        assertEquals(listOf(1L, 2L, 3L), upsertMessage(listOf(message(3), message(1)), message(2)).map { it.id })
        // Live last message 5 and deletedThrough 8: cached rows 6 to 8 are gone, 9 stays.
        val tail = reconcileCachedTail((4L..9L).map { message(it) }, Summary("p", message(5, "live"), deletedThrough = 8))
        assertEquals(listOf(4L, 5L, 9L), tail.map { it.id })
        assertEquals("live", tail[1].text)
        // A summary changed locally keeps whichever last message is newer.
        val local = Summary("p", message(12), unread = 1)
        assertEquals(12L, mergeSummary(Summary("p", message(11), unread = 3), local, changed = true).lastMessage?.id)
        assertEquals(3, mergeSummary(Summary("p", message(11), unread = 3), local, changed = false).unread)
    }

    @Test
    fun conversationsSortPinnedThenNewestAndSearchNamesLoginsAndPreviews() {
        val contacts = listOf(
            Contact("a", "Анна", "anna", status = "friend"),
            Contact("b", "Борис", "boris", status = "friend"),
            Contact("c", "Вера", "vera", status = "friend"),
            Contact("d", "Гоша", "gosha", status = "incoming"),
        )
        val groups = listOf(Group("g_1", "Поход", members = listOf(User("a", "Анна", "anna"), User("b", "Борис", "boris"))))
        val summaries = mapOf(
            "a" to Summary("a", message(3, "старое")),
            "b" to Summary("b", Message(9, "b", "u", callEvent = "missed")),
            "c" to Summary("c", Message(5, "c", "u", attachments = listOf(Attachment("x", "voice-1.m4a", "audio/mp4", 10)))),
        )
        val all = conversationTargets(contacts, groups, summaries)
        // Only friends and groups; newest message first, the message-less group last.
        assertEquals(listOf("b", "c", "a", "g_1"), all.map { it.id })
        assertEquals(listOf("Пропущенный звонок", "Голосовое сообщение", "старое", "2 участников"), all.map { it.preview })
        assertEquals(listOf("a", "b", "c", "g_1"), conversationTargets(contacts, groups, summaries, pins = setOf("a")).map { it.id })
        assertEquals(listOf("c"), conversationTargets(contacts, groups, summaries, query = "@VER").map { it.id })
        assertEquals(listOf("a"), conversationTargets(contacts, groups, summaries, query = "стар").map { it.id })
        // A newer loaded message beats the summary's preview.
        val loaded = conversationTargets(contacts, groups, summaries, histories = mapOf("a" to listOf(message(20, "свежее"))))
        assertEquals("a" to "свежее", loaded.first().let { it.id to it.preview })
    }

    @Test
    fun mentionsAreFoundAtTheCaretAndInserted() {
        assertEquals(MentionQuery(3, 6, "an"), mentionQuery("hi @An", 6))
        assertEquals(MentionQuery(0, 1, ""), mentionQuery("@", 1))
        assertEquals(MentionQuery(1, 4, "bo"), mentionQuery("(@bo", 4))
        // An e-mail is no mention, nor a caret inside a word.
        assertNull(mentionQuery("mail@an", 7))
        assertNull(mentionQuery("@anna", 3))
        val users = listOf(User("1", "Анна", "anna"), User("2", "Борис", "boris"), User("3", "Без логина", ""))
        assertEquals(listOf("anna"), mentionCandidates(users, "an").map { it.username })
        assertEquals(2, mentionCandidates(users, "").size)
        val inserted = insertMention("hi @An", MentionQuery(3, 6, "an"), users[0])
        assertEquals("hi @anna ", inserted.text)
        assertEquals(9, inserted.selection.start)
        assertEquals("@anna next", insertMention("@an next", MentionQuery(0, 3, "an"), users[0]).text)
    }

    @Test
    fun onlySafeLinksAndKnownMentionsBecomeClickable() {
        assertEquals("https://example.org/a", safeMessageURL("https://example.org/a"))
        assertEquals("https://www.example.org", safeMessageURL("www.example.org"))
        listOf("javascript:alert(1)", "file:///etc/passwd", "https://user@example.org", "https://exa mple.org", "ftp://example.org").forEach {
            assertNull(it, safeMessageURL(it))
        }
        val text = richMessageText(
            "**жирный** [сайт](https://example.org) [плохо](javascript:alert(1)) @anna @nobody `@anna`",
            listOf(User("1", "Анна", "anna")),
        )
        assertEquals("жирный сайт плохо @anna @nobody @anna", text.text)
        assertEquals(listOf("https://example.org"), text.getStringAnnotations("URL", 0, text.length).map { it.item })
        // Only the known user outside code is a mention.
        assertEquals(listOf("1"), text.getStringAnnotations("MENTION", 0, text.length).map { it.item })
    }

    @Test
    fun voiceGestureLocksUpCancelsLeftAndSilenceNeedsThreeSeconds() {
        assertEquals(VoiceGesture.HOLD, voiceGesture(-40f, -40f))
        assertEquals(VoiceGesture.LOCK, voiceGesture(-60f, -80f))
        assertEquals(VoiceGesture.LOCK, voiceGesture(0f, -56f))
        // Up by 60 but left by 100: left wins, and past -72 it cancels.
        assertEquals(VoiceGesture.CANCEL, voiceGesture(-100f, -60f))
        assertEquals(VoiceGesture.HOLD, voiceGesture(-71f, 0f))
        val signal = VoiceSignal()
        assertEquals(false, signal.silent(0, 0))
        assertEquals(false, signal.silent(2_999, 0))
        assertEquals(true, signal.silent(3_000, 0))
        // Any sound, or an unreadable level, starts the count again.
        assertEquals(false, signal.silent(3_100, null))
        assertEquals(false, signal.silent(6_000, 0))
    }

    @Test
    fun gifSearchPagesWithoutDuplicatesAndRetriesTheFailedPage() = runBlocking {
        val calls = mutableListOf<Pair<String, Int>>()
        var failNext = false
        val gif = { n: Int -> NativeGIF("commons-$n", "GIF $n", "/api/gifs/preview/$n") }
        val model = GIFSearchModel(CoroutineScope(Dispatchers.Unconfined), { query, offset ->
            calls += query to offset
            if (failNext) { failNext = false; error("Сервис GIF недоступен") }
            NativeGIFPage(((offset)..(offset + 2)).map(gif), if (offset == 0) 2 else -1)
        }, { true }, { "GIF · Wikimedia Commons" }, debounceMillis = 0)
        model.search("кот")
        withTimeout(5_000) { while (model.state.value.loading) delay(10) }
        assertEquals(listOf("commons-0", "commons-1", "commons-2"), model.state.value.items.map { it.id })
        failNext = true
        model.more()
        withTimeout(5_000) { while (model.state.value.loading) delay(10) }
        assertEquals("Сервис GIF недоступен", model.state.value.error)
        assertEquals(2, model.state.value.failedOffset)
        model.retry()
        withTimeout(5_000) { while (model.state.value.loading) delay(10) }
        // The second page overlaps the first at id 2, which is kept once.
        assertEquals((0..4).map { "commons-$it" }, model.state.value.items.map { it.id })
        assertEquals(listOf("кот" to 0, "кот" to 2, "кот" to 2), calls)
        assertEquals("GIF · Wikimedia Commons", model.state.value.attribution)
        assertEquals(-1, model.state.value.nextOffset)
    }
}
