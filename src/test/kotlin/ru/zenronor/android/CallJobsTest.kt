/*
 * One test per call job (issue 9), each through MainActivity's UI with the stub server in-process
 * and the other side played by Bob's scripted socket device.
 */
package ru.zenronor.android

import android.media.ToneGenerator
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToneGenerator

@RunWith(RobolectricTestRunner::class)
class CallJobsTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val h by lazy { CallHarness(compose) }

    @After fun tearDown() = h.close()

    @Test fun outgoingCallRingsBackUntilBobAnswersThenMediaFlows() = with(h) {
        val (alice, bob) = aliceAndBob()
        val bobPhone = stub.device(bob)
        ui { repo.openChat(bob.id) }
        compose.onNodeWithContentDescription("Позвонить").performClick()
        val call = bobPhone.next("call:incoming")
        compose.onNodeWithText("Вернуться к звонку").performClick()
        until { shows("Вызов…") }
        assertTrue(ShadowToneGenerator.getPlayedTones().any { it.type() == ToneGenerator.TONE_SUP_RINGTONE })
        bobPhone.accept(call)
        until { shows("Идёт звонок") }
        bobPhone.answerOffer(alice)
        // Bob's audio track reached the app's stage: his card rings as speaking.
        until { showsIcon("Говорит") && repo.state.value.speaking.contains(bob.id) }
    }
}
