/*
 * Watch together against the stub server with two members of one group: the job through the app's
 * group chat and the watch-together dialog, then the rules it rests on: YouTube links only,
 * revision conflicts and the shared position.
 */
package ru.zenronor.android

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stub.StubServer

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
class WatchTogetherTest {
    /**
     * The server starts in the field initializer, before the compose rule launches MainActivity,
     * so it is already listening when the app first runs.
     */
    private val stub = StubServer.start()

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    private val alice = stub.createUser("alice", "password1", name = "Алиса")
    private val bob = stub.createUser("bob", "password2", name = "Боб")
    /**
     * Alice creates the group with Bob as its second member. The returned group id is used
     * everywhere below: for the models, for stub.watch and for the watch route's path.
     */
    private val group = stub.createGroup(alice, "Киноклуб", bob)

    @After
    fun close() = stub.close()

    /**
     * Builds a model on the user's own session and blocks until its first refresh has loaded the
     * server's snapshot, so each test starts at the current revision. The default owner callback
     * always answers true.
     */
    private fun model(user: stub.StubUser, owner: () -> Boolean = { true }) =
        WatchTogetherModel(APIClient(stub.url, stub.login(user)), group, owner).also { runBlocking { it.refresh() } }

    /**
     * Sends the command, then waits until busy clears, so the assertions that follow see the
     * server's reply or its error.
     */
    private fun WatchTogetherModel.send(action: String, url: String = "", position: Double? = null) {
        command(action, url, position)
        until { !state.value.busy }
    }

    private fun until(condition: () -> Boolean) = compose.until(condition = condition)

    /**
     * Matches whole texts only: onAllNodesWithText compares the full string unless substring is
     * set.
     */
    private fun shown(text: String) = until { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Scrolls the node into view before clicking, since the dialog's content may extend below the
     * visible area.
     */
    private fun SemanticsNodeInteraction.tap() = performScrollTo().performClick()

    /** The player's WebView inside the watch-together dialog's window. */
    private fun webView(): WebView {
        // Depth-first search that returns the first WebView found under the view, or null when
        // there is none.
        fun find(view: View): WebView? = view as? WebView ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        @Suppress("UNCHECKED_CAST")
        val roots = WindowManagerGlobal::class.java.getDeclaredField("mViews").apply { isAccessible = true }.get(WindowManagerGlobal.getInstance()) as List<View>
        // firstNotNullOf throws if no window holds a WebView, which fails the test early.
        return roots.firstNotNullOf(::find)
    }

    /** What the page would report through its JavaScript bridge. */
    private fun report(web: WebView, json: String) {
        // Robolectric's shadow returns the object the app registered under this name. The test
        // does not see that object's class, so status is called by reflection.
        val bridge = shadowOf(web).getJavascriptInterface("ZenronorWatch")
        bridge.javaClass.getMethod("status", String::class.java).invoke(bridge, json)
        // Lets Compose recompose with the reported player state before the test checks the screen.
        compose.waitForIdle()
    }

    @Test
    fun aGroupWatchesOneVideoTogetherFromItsChat() {
        val repo = compose.activity.repo
        compose.runOnUiThread { repo.authenticate(stub.url, "alice", "password1") }
        // Waits until the repo lists the group and reports connected, so the group's chat can be
        // opened.
        until { repo.state.value.groups.any { it.id == group } && repo.state.value.connected }
        compose.runOnUiThread { repo.openChat(group) }
        compose.onNodeWithContentDescription("Смотреть вместе").performClick()
        shown("Добавьте ссылку на видео и смотрите его вместе. Каждый участник может управлять просмотром.")

        compose.onNodeWithText("YouTube ссылка").performTextInput("https://youtu.be/dQw4w9WgXcQ")
        compose.onNodeWithText("Загрузить видео всем").tap()
        shown("Загрузка YouTube…")
        val web = webView()
        // lastEvaluatedJavascript keeps only the most recent script, so this checks the script
        // that loaded the player.
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("\"videoId\":\"dQw4w9WgXcQ\""))

        // The page is ready: everyone's play and seek go through the server, the volume stays here.
        report(web, """{"ready":true,"duration":212,"blocked":false,"playerState":5,"error":""}""")
        compose.onNodeWithText("Смотреть").tap()
        shown("Пауза")
        // The stub's watch state must now be playing, which shows the tap went through the server.
        assertEquals("true", stub.watch(group)["playing"]!!.jsonPrimitive.content)
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("\"playing\":true"))
        // SetProgress moves the shared slider to 60 seconds. The test then waits for the server's
        // stored position to reach it.
        compose.onNodeWithContentDescription("Перемотка для всех").performScrollTo().performSemanticsAction(SemanticsActions.SetProgress) { it(60f) }
        until { stub.watch(group)["position"]!!.jsonPrimitive.content.toDouble() >= 60.0 }
        compose.onNodeWithContentDescription("Громкость видео на этом устройстве").performScrollTo().performSemanticsAction(SemanticsActions.SetProgress) { it(30f) }
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("watchVolume(30.0)"))

        // Bob pauses on his device; Alice's screen follows through the socket's watch:changed.
        val revision = stub.watch(group)["revision"]!!.jsonPrimitive.content.toLong()
        // Bob posts with the revision the server currently holds. The stub's watch route accepts
        // only a matching revision, then increments it and emits watch:changed to every member.
        runBlocking { APIClient(stub.url, stub.login(bob)).raw("/api/groups/$group/watch", "POST", obj("action" to "pause", "url" to "", "position" to 90.0, "revision" to revision)) }
        // After that single change, Alice's repo should have recorded exactly the revision that
        // followed the one read above.
        until { repo.state.value.watchVersions[group] == revision + 1 }
        shown("Смотреть")
        until { shadowOf(web).lastEvaluatedJavascript.contains("\"playing\":false") }

        // A player error offers a retry here and the video in YouTube.
        report(web, """{"ready":true,"duration":212,"blocked":false,"playerState":-1,"error":"Видео недоступно"}""")
        compose.onNodeWithText("Открыть это видео в YouTube").tap()
        val opened = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        // The YouTube link is built from the video id alone.
        assertEquals("https://www.youtube.com/watch?v=dQw4w9WgXcQ", opened.dataString)
        compose.onNodeWithText("Повторить запуск на этом устройстве").tap()
        shown("Загрузка YouTube…")
    }

    @Test
    fun onlyYouTubeLinksLoadAndAStaleRevisionReloadsTheSharedState() {
        val a = model(alice)
        val b = model(bob)
        a.send("load", url = "https://vimeo.com/76979871")
        // The stub's youtubeId returns null for any host other than YouTube, so the load fails
        // with this text. The snapshot keeps its empty videoId from the first refresh.
        assertEquals("Не удалось распознать ссылку YouTube", a.state.value.error)
        assertEquals("", a.state.value.snapshot?.videoId)

        // youtu.be takes the first path segment, and the ?t=5 query is ignored.
        a.send("load", url = "https://youtu.be/dQw4w9WgXcQ?t=5")
        assertEquals("dQw4w9WgXcQ", a.state.value.snapshot?.videoId)
        // One successful command moves the revision from 0 to 1.
        assertEquals(1L, a.state.value.snapshot?.revision)

        // Bob still holds revision 0: the server refuses, and his model reloads before showing why.
        b.send("play")
        // The server answered 409 because Bob's revision (0) no longer matched.
        assertEquals("Состояние просмотра изменилось, попробуйте ещё раз", b.state.value.error)
        assertEquals("dQw4w9WgXcQ", b.state.value.snapshot?.videoId)
        // Alice's load left playing at false, and the reloaded snapshot shows that.
        assertEquals(false, b.state.value.snapshot?.playing)
        // The retry carries the reloaded revision, so this time the server accepts it.
        b.send("play")
        assertEquals(true, b.state.value.snapshot?.playing)

        // The group is out of Bob's list just as a reply lands, then back: his commands still go out.
        var owned = true
        // Counts every time the model calls the owner callback.
        var asked = 0
        val c = model(bob) { asked++; owned }
        c.command("pause")
        val before = asked
        owned = false
        // Waits until the model has asked the owner callback again after the command went out,
        // while the callback answers false.
        until { asked > before }
        owned = true
        // The command must still have finished, even though the group was briefly reported as not
        // owned.
        assertFalse(c.state.value.busy)
    }

    @Test
    fun thePositionMovesOnlyWhilePlayingAndSkipsStayInsideTheVideo() {
        val a = model(alice)
        a.send("load", url = "https://www.youtube.com/watch?v=dQw4w9WgXcQ")
        a.send("play", position = 30.0)
        val playing = a.state.value
        // The reply is taken as up to a second old (half the round trip).
        assertTrue(playing.snapshot!!.position in 30.0..31.0)
        // received is in nanoseconds: 5_000_000_000 is five seconds, so the extrapolated position
        // should advance by 5.0 while playing.
        val later = playing.received + 5_000_000_000L
        assertEquals(playing.snapshot!!.position + 5.0, playing.position(later), 0.001)

        a.send("pause", position = 40.0)
        val paused = a.state.value
        // While paused, the position stays at 40.0 however much time passes.
        assertEquals(40.0, paused.position(paused.received + 5_000_000_000L), 0.001)

        // The second argument bounds the skip: 40 − 100 is clamped to 0, and below, 0 + 500 is
        // clamped to 300.
        a.skip(-100.0, 300.0)
        until { !a.state.value.busy }
        assertEquals(0.0, a.state.value.snapshot!!.position, 0.001)
        a.skip(500.0, 300.0)
        until { !a.state.value.busy }
        assertEquals(300.0, a.state.value.snapshot!!.position, 0.001)
    }
}
