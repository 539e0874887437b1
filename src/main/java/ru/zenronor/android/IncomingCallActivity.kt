/*
 * Shows a full-screen incoming call screen for the offer carried by the launching intent, and can
 * appear over the lock screen and turn the screen on. The offer is checked against the repository
 * at start and again each time the pending incoming key changes, and the activity closes once the
 * offer is no longer valid. The first action starts the intent built with "answer". The second
 * starts the service, requests the offer with true, and closes the activity.
 */
package ru.zenronor.android

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.app.NotificationManagerCompat
import androidx.core.view.WindowCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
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

/*
 * Builds two Compose pieces for incoming audio calls: a full-screen answer-or-decline screen for
 * an IncomingCallOffer, and a one-time dialog on API 34+ that asks for the full-screen intent
 * permission. The call screen reads AppState only to find a contact for the avatar. Button taps go
 * straight to the caller's answer and decline lambdas. The prompt checks the system permission
 * state again on every resume through a lifecycle observer. It stores a dismissal in shared
 * preferences, so after any dismissal it never appears again.
 */
@Composable
fun IncomingCallScreen(
    offer: IncomingCallOffer,
    state: AppState,
    answer: () -> Unit,
    decline: () -> Unit
) {
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            modifier = Modifier.fillMaxSize().safeDrawingPadding().padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("Клювик", style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            // Weight 1f gives this column all the height left between the title and the button
            // row. Its vertical scroll keeps the avatar and texts reachable when that space is too
            // small for them.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // If the peer is not among the contacts, the avatar gets a User built from the
                // offer's peer id and title, with an empty third argument.
                val contact = state.contacts.firstOrNull { it.id == offer.peer }
                UserAvatar(contact?.user ?: User(offer.peer, offer.title, ""), state.session, 112.dp)
                Spacer(Modifier.height(24.dp))
                Text(offer.title, style = MaterialTheme.typography.headlineLarge, textAlign = TextAlign.Center)
                Spacer(Modifier.height(12.dp))
                Text(
                    "Входящий аудиозвонок",
                    style = MaterialTheme.typography.bodyLarge,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp),
                horizontalArrangement = Arrangement.SpaceAround,
                verticalAlignment = Alignment.Top
            ) {
                // The two columns have equal weights, so each takes half the row's width. Decline
                // sits on the left and answer on the right, and each label is centred under its
                // 76dp button.
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                    FilledIconButton(
                        onClick = decline,
                        modifier = Modifier.size(76.dp),
                        colors = IconButtonDefaults.filledIconButtonColors(
                            containerColor = MaterialTheme.colorScheme.error,
                            contentColor = MaterialTheme.colorScheme.onError
                        )
                    ) { Icon(Icons.Default.CallEnd, contentDescription = "Отклонить звонок") }
                    Spacer(Modifier.height(12.dp))
                    Text("Отклонить", textAlign = TextAlign.Center)
                }
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                    FilledIconButton(
                        onClick = answer,
                        modifier = Modifier.size(76.dp),
                        colors = IconButtonDefaults.filledIconButtonColors(
                            containerColor = MaterialTheme.colorScheme.primary,
                            contentColor = MaterialTheme.colorScheme.onPrimary
                        )
                    ) { Icon(Icons.Default.Call, contentDescription = "Ответить на звонок") }
                    Spacer(Modifier.height(12.dp))
                    Text("Ответить", textAlign = TextAlign.Center)
                }
            }
        }
    }
}

@Composable
fun IncomingScreenPermissionPrompt(state: AppState) {
    // NotificationManager.canUseFullScreenIntent exists only from API 34, so older devices return
    // here. The prompt also stays hidden without a session, or while a call is active or pending.
    if (Build.VERSION.SDK_INT < 34 || state.session == null || state.call != null || state.pendingIncoming != null) return
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Remembered, so the preferences object is looked up once and not on every recomposition.
    val prefs = remember { context.getSharedPreferences("incoming-screen-setup", Context.MODE_PRIVATE) }
    // Bumped on every resume so the permission checks below are read again.
    var resumeTick by remember { mutableIntStateOf(0) }
    // Starts from the stored flag, so a dismissal made in an earlier run keeps the dialog hidden.
    var dismissed by remember { mutableStateOf(prefs.getBoolean("shown-v1", false)) }

    // Keyed on the lifecycle, so the observer is removed and added again if the lifecycle owner
    // changes, and removed when the prompt leaves composition.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) resumeTick += 1
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }

    // Keyed on resumeTick. When the user comes back from the settings screen, ON_RESUME bumps the
    // tick, and both permission values are read again. If full-screen intents are now allowed, the
    // dialog disappears.
    val canUseFullScreenIntent = remember(resumeTick) {
        context.getSystemService(NotificationManager::class.java).canUseFullScreenIntent()
    }
    val notificationsEnabled = remember(resumeTick) {
        NotificationManagerCompat.from(context).areNotificationsEnabled()
    }
    // The dialog shows only when notifications are enabled and full-screen intents are still
    // denied. It never shows if notifications are off or the user has already dismissed it.
    if (!dismissed && !canUseFullScreenIntent && notificationsEnabled) {
        // Sets the in-memory state so the dialog hides at once, and persists the flag so it stays
        // hidden in later runs.
        fun dismiss() {
            dismissed = true
            prefs.edit().putBoolean("shown-v1", true).apply()
        }
        // Tapping outside the dialog or pressing back also counts as a dismissal. The confirm
        // button dismisses the dialog first, then opens the system page for this package's
        // full-screen intent access.
        AlertDialog(
            onDismissRequest = ::dismiss,
            confirmButton = {
                TextButton(onClick = {
                    dismiss()
                    context.startActivity(
                        Intent("android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT", Uri.parse("package:${context.packageName}"))
                    )
                }) { Text("Разрешить") }
            },
            dismissButton = { TextButton(onClick = ::dismiss) { Text("Не сейчас") } },
            title = { Text("Полноэкранные входящие звонки") },
            text = { Text("Разрешите Клювику открывать экран входящего звонка, когда телефон заблокирован.") }
        )
    }
}
