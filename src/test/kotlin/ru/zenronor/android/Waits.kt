/* Test support that the UI tests share: the tall screen, the wait, a notification's intent handed to the activity, and a small PNG. */
package ru.zenronor.android

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.Duration
import javax.imageio.ImageIO
import org.robolectric.Shadows.shadowOf

/**
 * A screen tall enough for a whole dialog or list. Not for the tests that type into an
 * AlertDialog: a size qualifier makes such a dialog never idle (robolectric#8460).
 */
const val TALL = "w411dp-h1400dp"

/**
 * Runs the main looper's clock and the compose clock, [step] ms a round, until [condition] holds
 * (coroutine delays need both); after [seconds] it fails with the text of [report].
 */
fun ComposeTestRule.until(step: Long = 50, seconds: Long = 15, report: () -> String = { "" }, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out: ${report()}" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
        mainClock.advanceTimeBy(step)
        waitForIdle()
        Thread.sleep(10)
    }
}

/**
 * Hands a notification's intent to the running activity as Android would (onNewIntent), then
 * gives the activity back its first intent, by which ActivityScenario recognises it at close.
 */
fun MainActivity.deliver(intent: Intent) {
    val first = this.intent
    MainActivity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java).apply { isAccessible = true }.invoke(this, intent)
    this.intent = first
}

/** A 40×30 black PNG, which Android decodes. */
fun png(): ByteArray = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
