/*
 * Hosts the Compose UI and routes launching intents, from incoming-call notifications and ordinary
 * notification taps, into the shared repository. It also handles microphone, notification and
 * package-install permissions. An incoming-call answer is parked in pendingIncomingAnswer, and
 * tryIncomingAnswer consumes it once the offer is valid, the activity is resumed and the
 * repository is ready. The microphone launcher's callback then runs the stored permissionAction.
 * Lifecycle callbacks report foreground and media state to the repository and start update checks.
 * installUpdate steps through the unknown-sources permission before launching the installer, and
 * attachments are downloaded to the cache and opened through a FileProvider URI.
 */
package ru.zenronor.android

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {
    /**
     * Both getters resolve through the application object on every access, so every activity
     * instance shares one repository and one updater.
     */
    internal val repo: AppRepository get() = (application as ZenronorApplication).repository
    internal val updater: AndroidUpdater get() = (application as ZenronorApplication).updater
    /**
     * Compose state, so assigning it recomposes ZenronorUI and the update dialog; true shows the
     * call screen.
     */
    internal var showCall by mutableStateOf(false)
    /**
     * Holds an offer whose answer must wait for resume or repository readiness; it is cleared once
     * consumed or found invalid or already answered.
     */
    private var pendingIncomingAnswer: IncomingCallOffer? = null
    /**
     * One-shot slots read and cleared by the microphone callback; a non-null permissionIncoming
     * makes a denial report against that offer instead of as a general error.
     */
    private var permissionAction: (() -> Unit)? = null
    private var permissionIncoming: IncomingCallOffer? = null

    /**
     * The callback clears both slots before acting, so a later request never runs a stale action.
     */
    private val microphone: ActivityResultLauncher<String> = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val action = permissionAction
        val incoming = permissionIncoming
        permissionAction = null
        permissionIncoming = null
        if (granted) action?.invoke() else incoming?.let { repo.incomingError(it, "Разрешите микрофон в настройках Android") } ?: repo.error("Разрешите доступ к микрофону в настройках Android")
    }

    /**
     * The result is ignored: push sync runs whether the permission was granted or denied.
     */
    private val notifications: ActivityResultLauncher<String> = registerForActivityResult(ActivityResultContracts.RequestPermission()) {
        repo.syncPush()
    }

    /**
     * Any return from the installer, whatever its result code, is reported to the updater.
     */
    private val updateInstaller: ActivityResultLauncher<Intent> = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        updater.installerReturned()
    }

    /**
     * Coming back from the settings screen re-checks the permission; if it is now granted,
     * installUpdate runs again from the start.
     */
    private val updatePermission: ActivityResultLauncher<Intent> = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (packageManager.canRequestPackageInstalls()) installUpdate()
        else updater.installerReturned("Для установки разрешите Клювику обновлять приложение в настройках Android.")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(Color.TRANSPARENT)
        )
        // Handling the launch intent before setContent means showCall is already set for the first
        // composition.
        handleIntent(intent)
        setContent {
            ZenronorTheme {
                Surface(modifier = Modifier.fillMaxSize()) {
                    val state by repo.state.collectAsStateWithLifecycle()
                    ZenronorUI(
                        state = state,
                        repository = repo,
                        showCall = showCall,
                        onShowCall = { show ->
                            showCall = show
                            if (!show) clearLockScreenPresentation()
                        },
                        microphone = ::withMicrophone,
                        answerIncoming = ::answerIncoming,
                        onNotifications = ::requestNotifications,
                        openAttachment = ::openAttachment
                    )
                    // The dialog counts a call as in progress when the call screen is shown, a
                    // call exists in state, or a transfer is running.
                    AndroidUpdateDialog(
                        updater = updater,
                        installationBlocked = androidUpdateInstallBlocked(state),
                        hidden = showCall || state.call != null || state.transferring,
                        install = ::installUpdate
                    )
                    IncomingScreenPermissionPrompt(state)
                }
            }
        }

        // Retry a pending incoming answer on every state change while resumed.
        lifecycleScope.launch {
            // Collection stops when the activity leaves RESUMED and restarts on return. A pending
            // answer parked while paused is therefore retried after resume, and again on every
            // state change until the repository is ready.
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                repo.state.collect {
                    tryIncomingAnswer()
                }
            }
        }
    }

    internal fun answerIncoming(incoming: IncomingCallOffer) {
        pendingIncomingAnswer = incoming
        tryIncomingAnswer()
    }

    /**
     * Order matters. An invalid or already answered offer is dropped; one that is merely early
     * stays pending; only a ready offer is cleared and answered.
     */
    internal fun tryIncomingAnswer() {
        val incoming = pendingIncomingAnswer ?: return
        if (!repo.incoming.valid(incoming) || repo.incoming.wasAnswered(incoming)) {
            pendingIncomingAnswer = null
            return
        }
        if (!lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) || !repo.readyForIncoming(incoming)) return

        pendingIncomingAnswer = null
        // The lambda may run later from the permission callback, so it re-checks validity. If the
        // activity is not resumed at that moment, it re-parks the offer for the resumed collector
        // to retry.
        val answer = {
            if (repo.incoming.valid(incoming)) {
                if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                    repo.answerCall(incoming)
                } else {
                    pendingIncomingAnswer = incoming
                }
            }
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) answer()
        else {
            permissionIncoming = incoming
            permissionAction = answer
            microphone.launch(Manifest.permission.RECORD_AUDIO)
        }
    }

    /**
     * setIntent keeps getIntent pointing at the newest intent, whose consumed parts handleIntent
     * strips below.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent) {
        if (intent.action == IncomingCallIntents.ACTION) {
            // read yields the offer and its action, or null when the intent carries no usable
            // offer.
            val (incoming, action) = IncomingCallIntents.read(intent) ?: return
            if (action !in listOf("open", "answer")) return
            // The offer is ignored when the repository refuses the request.
            if (!repo.incoming.request(incoming, false)) return
            // Nulling the action marks the intent as consumed, so a later pass over the same
            // stored intent skips this branch.
            intent.action = null
            // API 27 added activity methods for lock-screen display; older versions use the window
            // flags.
            if (Build.VERSION.SDK_INT >= 27) {
                setShowWhenLocked(true)
                setTurnScreenOn(true)
            } else {
                window.addFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                )
            }
            showCall = true
            // Only an "answer" action with an invitation ID queues an answer; "open" just shows
            // the call screen.
            if (action == "answer" && incoming.invitationID.isNotEmpty()) {
                pendingIncomingAnswer = incoming
                tryIncomingAnswer()
            }
            return
        }

        // Taps meant for another account are dropped. With no session the stored ID is null, so
        // any userId extra mismatches.
        if (
            intent.hasExtra("userId") &&
            intent.getStringExtra("userId") != repo.secure.session()?.user?.id
        ) return
        // openCall needs the extra set and a userId extra equal to a non-null session user ID; a
        // missing userId extra always yields false.
        val openCall = intent.getBooleanExtra("openCall", false) &&
            repo.secure.session()?.user?.id.let { it != null && it == intent.getStringExtra("userId") }
        // Unlike the incoming path, this clears lock-screen display when openCall is false, so an
        // ordinary tap undoes an earlier call's setting.
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(openCall)
            setTurnScreenOn(openCall)
        } else {
            if (openCall) window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            )
            else window.clearFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            )
        }
        intent.getStringExtra("peer")?.let(repo::notificationPeer)
        if (openCall) showCall = true
        // Removing the consumed extras stops a re-handled intent from re-selecting the peer or
        // reopening the call.
        intent.removeExtra("peer")
        intent.removeExtra("openCall")
    }

    /**
     * Called when the call screen is hidden, so the activity stops showing over the lock screen.
     */
    internal fun clearLockScreenPresentation() {
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(false)
            setTurnScreenOn(false)
        } else {
            window.clearFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            )
        }
    }

    override fun onStart() {
        super.onStart()
        repo.foreground(true)
        updater.check(true)
    }

    override fun onPostResume() {
        super.onPostResume()
        repo.mediaForeground(true)
    }

    /**
     * Media foreground is reported false before super.onPause, the reverse of the onPostResume
     * call.
     */
    override fun onPause() {
        repo.mediaForeground(false)
        super.onPause()
    }

    override fun onStop() {
        repo.foreground(false)
        super.onStop()
    }
    /**
     * permissionIncoming is cleared, so a denial here goes to the general error.
     */
    internal fun withMicrophone(action: () -> Unit) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) action()
        else {
            permissionIncoming = null
            permissionAction = action
            microphone.launch(Manifest.permission.RECORD_AUDIO)
        }
    }
    internal fun requestNotifications() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33; older versions sync at
        // once.
        if (Build.VERSION.SDK_INT >= 33) notifications.launch(Manifest.permission.POST_NOTIFICATIONS)
        else repo.syncPush()
    }
    /**
     * Reads the current state snapshot each time it is called.
     */
    private fun installBlocked() = androidUpdateInstallBlocked(repo.state.value)

    internal fun installUpdate() {
        if (installBlocked()) {
            updater.installerReturned("Завершите текущие действия и отправьте или удалите голосовой черновик перед установкой.")
            return
        }
        // This outer catch covers failure to open the settings screen; the inner one covers the
        // installer launch.
        try {
            if (!packageManager.canRequestPackageInstalls()) {
                updatePermission.launch(
                    Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName"))
                )
                return
            }
            // Runs in the repository's scope rather than the activity's. Because state can change
            // while the intent is prepared, the block is re-checked afterwards.
            repo.scope.launch {
                val intent = updater.installationIntent() ?: return@launch
                if (installBlocked()) {
                    updater.installerReturned("Завершите текущие действия и отправьте или удалите голосовой черновик перед установкой.")
                    return@launch
                }
                try {
                    updateInstaller.launch(intent)
                } catch (_: Exception) {
                    updater.installerReturned("Не удалось открыть установщик Android. Попробуйте ещё раз.")
                }
            }
        } catch (_: Exception) {
            updater.installerReturned("Не удалось открыть настройки установки Android.")
        }
    }
    internal fun openAttachment(attachment: Attachment) {
        // The session is captured up front, so the download uses that session's server and token.
        val session = repo.state.value.session ?: return
        repo.scope.launch {
            try {
                val file = withContext(Dispatchers.IO) {
                    val directory = File(cacheDir, "attachments").apply { mkdirs() }
                    // Example: "report.final.PDF" gives "PDF" and "a.tar-gz" gives "targz". A name
                    // without a dot falls back to "_", which the filter removes, leaving "<id>.".
                    val suffix = attachment.name.substringAfterLast('.', "_")
                        .take(8)
                        .replace(Regex("[^A-Za-z0-9]"), "")
                    // Files are cached by attachment ID; an existing file is reused without
                    // downloading again.
                    File(directory, "${attachment.id}.$suffix").also { file ->
                        if (!file.exists()) APIClient(session.server, session.token).downloadTo(attachment.id, file)
                    }
                }
                // If the user switched accounts during the download, the result is discarded
                // silently.
                if (repo.state.value.session?.user?.id != session.user.id) return@launch
                // The authority must match the FileProvider declared for "$packageName.files".
                val uri = FileProvider.getUriForFile(this@MainActivity, "$packageName.files", file)
                startActivity(
                    Intent.createChooser(
                        Intent(Intent.ACTION_VIEW)
                            .setDataAndType(uri, attachment.mime)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                        "Открыть вложение"
                    )
                )
            } catch (_: Exception) {
                // Download, URI and chooser failures all collapse into this single error.
                repo.error("Не удалось открыть вложение. Проверьте соединение и приложение для этого типа файлов.")
            }
        }
    }
}
