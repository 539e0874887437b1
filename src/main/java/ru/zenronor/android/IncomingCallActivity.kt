/*
 * Shows a full-screen incoming call screen for the offer carried by the launching intent, and can
 * appear over the lock screen and turn the screen on. The offer is checked against the repository
 * at start and again each time the pending incoming key changes, and the activity closes once the
 * offer is no longer valid. The first action starts the intent built with "answer". The second
 * starts the service, requests the offer with true, and closes the activity.
 */
package ru.zenronor.android

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.luminance
import androidx.core.view.WindowCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle

class IncomingCallActivity : ComponentActivity() {
    val repo: AppRepository get() = (application as ZenronorApplication).repository

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only the first component of the read result is used. An intent that cannot be read
        // closes the activity before any window setup.
        val (offer) = IncomingCallIntents.read(intent) ?: run { finish(); return }
        if (!repo.incoming.valid(offer)) { finish(); return }

        // API 27 added setShowWhenLocked and setTurnScreenOn. Older releases need the equivalent
        // window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true); setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
        }
        enableEdgeToEdge()
        setContent {
            ZenronorTheme {
                val state by repo.state.collectAsStateWithLifecycle()
                // A background luminance above 0.5 counts as light, so the status and navigation
                // bar icons are drawn dark to stay visible.
                val light = MaterialTheme.colorScheme.background.luminance() > 0.5f
                SideEffect {
                    val insets = WindowCompat.getInsetsController(window, window.decorView)
                    insets.isAppearanceLightStatusBars = light
                    insets.isAppearanceLightNavigationBars = light
                }
                // Keying on the pending key reruns this check whenever that key changes, not only
                // on first composition.
                LaunchedEffect(state.pendingIncoming?.key) {
                    if (!repo.incoming.valid(offer)) finish()
                }
                IncomingCallScreen(
                    offer,
                    state,
                    {
                        startActivity(IncomingCallIntents.intent(this, offer, "answer").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                        finish()
                    },
                    {
                        IncomingCallService.start(this, offer)
                        repo.incoming.request(offer, true)
                        finish()
                    },
                )
            }
        }
        repo.incomingConnectionChanged()
    }

    override fun onNewIntent(intent: Intent) {
        // Setting the new intent before recreating makes the rebuilt onCreate read the new offer.
        super.onNewIntent(intent); setIntent(intent); recreate()
    }
}
