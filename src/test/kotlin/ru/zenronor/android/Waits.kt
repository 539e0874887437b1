/* Test support: the wait that the UI tests share. */
package ru.zenronor.android

import android.os.Looper
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/**
 * Runs the main looper's clock and the compose clock, [step] ms a round, until [condition] holds
 * (coroutine delays need both); after [seconds] it fails with the text of [report].
 */
fun AndroidComposeTestRule<*, *>.until(step: Long = 50, seconds: Long = 15, report: () -> String = { "" }, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out: ${report()}" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
        mainClock.advanceTimeBy(step)
        waitForIdle()
        Thread.sleep(10)
    }
}
