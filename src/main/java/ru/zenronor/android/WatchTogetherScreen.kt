/*
 * Shows a full-screen dialog where a group watches one YouTube video together. It builds a
 * WatchTogetherModel tied to the current session and group, refreshes it on a timer, on resume and
 * on repository signals, and shows WatchTogetherContent: the embedded WebView player with the
 * shared controls and the link form, plus skip and play or pause buttons while a video is loaded.
 * Data flows from repo.state and model.state into the UI, and a one-second clock makes the shown
 * position advance between refreshes. The NativeYouTubeController owns the WebView: it is bound in
 * the view factory, gets every snapshot and position in update, and is stopped on dispose, release
 * or render-process loss.
 */
package ru.zenronor.android

import android.annotation.SuppressLint
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Forward10
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Replay10
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WatchTogetherScreen(
    group: Group,
    session: Session,
    repo: AppRepository,
    onClose: () -> Unit,
) {
    // Repository state is read here for connectivity, watch versions, the session and the group
    // list; any change recomposes the screen.
    val appState = repo.state.collectAsStateWithLifecycle()
    val app by appState
    // Keyed on group id, token and server, so a new session or group gets a fresh model and the
    // old one is closed by the dispose effect keyed on model. The predicate reads repo.state.value
    // each time it runs rather than the captured app value, so it reflects the repository at call
    // time.
    val model = remember(group.id, session.token, session.server) {
        WatchTogetherModel(APIClient(session.server, session.token), group.id) {
            // Модель активна, пока та же сессия и группа всё ещё в списке
            val current = repo.state.value.session
            // False after logout, after a token or server change, or once the group is gone from
            // the list.
            current != null &&
                current.token == session.token &&
                current.server == session.server &&
                repo.state.value.groups.any { it.id == group.id }
        }
    }
    val modelState = model.state.collectAsStateWithLifecycle()
    val state by modelState
    // Kept across recompositions for the same group and token; it lives in composition state, not
    // in the model.
    val player = remember(group.id, session.token) { NativeYouTubeController() }
    // Saveable and keyed on group and user, so the typed link survives configuration changes but
    // starts empty for another group or user.
    val url = rememberSaveable(group.id, session.user.id) { mutableStateOf("") }
    // Seconds under the slider thumb while the user drags; null means the slider follows the
    // computed playback position.
    val seek = remember { mutableStateOf<Float?>(null) }
    // Updated every second by the ticker effect; reading it in the position calculation is what
    // makes the shown time move.
    val clock = remember { mutableLongStateOf(System.nanoTime()) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current

    // The player is stopped before the model is closed, whenever either is replaced or the dialog
    // leaves composition.
    DisposableEffect(model, player) {
        onDispose {
            player.stop()
            model.close()
        }
    }
    // On ON_RESUME this refreshes at once instead of waiting up to ten seconds for the next poll;
    // the observer is removed when the owner or model changes.
    DisposableEffect(lifecycleOwner, model) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                scope.launch { model.refresh() }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    // Polling refreshes right away and then every 10 s; the loop is cancelled when the model
    // changes or the screen leaves composition.
    LaunchedEffect(model) {
        model.refresh()
        while (true) {
            delay(10_000L)
            model.refresh()
        }
    }
    // Ticker for the clock value; it stops with the model like the poll loop.
    LaunchedEffect(model) {
        while (true) {
            clock.longValue = System.nanoTime()
            delay(1_000L)
        }
    }
    // Re-run whenever player.ended flips. When the video ends while the shared snapshot still says
    // playing and the app is online, it sends "pause" at the player's duration so the whole
    // group stops.
    LaunchedEffect(player.ended) {
        if (player.ended) {
            val snapshot = state.snapshot
            if (snapshot != null && snapshot.playing && app.connected) {
                model.command("pause", position = player.duration)
            }
        }
    }
    // A new watch version for this group, or a connectivity change (for example after
    // reconnecting), triggers an extra refresh.
    LaunchedEffect(app.watchVersions[group.id], app.connected) {
        model.refresh()
    }
    // Keyed on the token and on group membership. The dialog closes when the token differs,
    // including null after logout, or when the group disappears.
    LaunchedEffect(app.session?.token, app.groups.any { it.id == group.id }) {
        if (app.session?.token != session.token || app.groups.none { it.id == group.id }) {
            onClose()
        }
    }

    // usePlatformDefaultWidth = false lets the dialog fill the width; decorFitsSystemWindows =
    // false lets it draw under the system bars; imePadding below keeps content above the keyboard.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        DarkDialogSystemBars()
        BackHandler(onBack = onClose)
        Scaffold(
            modifier = Modifier.imePadding(),
            topBar = {
                Surface(tonalElevation = 2.dp) {
                    TopAppBar(
                        title = { Text("Смотреть вместе") },
                        navigationIcon = {
                            IconButton(onClick = onClose) {
                                Icon(Icons.Default.Close, contentDescription = "Закрыть")
                            }
                        },
                    )
                }
            },
            bottomBar = {
                val snapshot = state.snapshot
                if (snapshot != null && snapshot.videoId.isNotEmpty()) {
                    // Shown while a video is loaded; every button is disabled while offline.
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterHorizontally),
                    ) {
                        IconButton(
                            onClick = { model.skip(-10.0, player.duration) },
                            enabled = app.connected,
                        ) {
                            Icon(Icons.Default.Replay10, contentDescription = "Назад на 10 секунд")
                        }
                        // Toggles between "pause" and "play" based on the snapshot, passing no
                        // position.
                        FilledIconButton(
                            onClick = {
                                model.command(
                                    if (snapshot.playing) "pause" else "play",
                                )
                            },
                            enabled = app.connected,
                        ) {
                            Icon(
                                if (snapshot.playing) Icons.Default.Pause else Icons.Default.PlayArrow,
                                contentDescription = if (snapshot.playing) "Пауза" else "Воспроизведение",
                            )
                        }
                        FilledIconButton(
                            onClick = { model.skip(10.0, player.duration) },
                            enabled = app.connected,
                        ) {
                            Icon(Icons.Default.Forward10, contentDescription = "Вперёд на 10 секунд")
                        }
                    }
                }
            },
            containerColor = MaterialTheme.colorScheme.background,
        ) { paddingValues ->
            WatchTogetherContent(paddingValues, group, player, context, model, url, scope, onClose, modelState, appState, clock, seek)
        }
    }
}

/**
 * Formats seconds as minutes and zero-padded seconds, with no hour part and fractions truncated.
 * Negative values show 0:00.
 */
internal fun watchTime(value: Double): String {
    // Бесконечность и NaN показываются как 0:00
    val seconds = if (value.isFinite()) value.toLong().coerceAtLeast(0L) else 0L
    // Example: 125.7 becomes 125, giving "2:05"; 3725 gives "62:05".
    return "${seconds / 60}:${(seconds % 60).toString().padStart(2, '0')}"
}

@SuppressLint("SetJavaScriptEnabled")
@Composable
internal fun NativeYouTubePlayer(
    controller: NativeYouTubeController,
    snapshot: WatchSnapshot,
    position: Double,
    modifier: Modifier,
) {
    AndroidView(
        factory = { context ->
            val view = WebView(context)
            view.settings.javaScriptEnabled = true
            view.settings.domStorageEnabled = true
            view.settings.allowFileAccess = false
            view.settings.allowContentAccess = false
            view.settings.mediaPlaybackRequiresUserGesture = false
            view.settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            view.addJavascriptInterface(controller, "ZenronorWatch")
            view.webViewClient = object : WebViewClient() {
                // Returning true tells the platform the app handled the renderer loss, so the app
                // process is not killed. This WebView instance cannot be used again, so the
                // controller is stopped.
                override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
                    controller.stop()
                    return true
                }

                // A freshly loaded page knows nothing yet, so the last snapshot and volume are
                // replayed into it.
                override fun onPageFinished(view: WebView, url: String?) {
                    controller.loaded()
                }
            }
            // Страница плеера лежит в assets и передаётся контроллеру целиком
            val html = context.assets.open("youtube-player.html").bufferedReader().use { it.readText() }
            controller.bind(view, html)
            view
        },
        modifier = modifier,
        onRelease = { controller.stop() },
        update = { controller.apply(snapshot, position) },
    )
}
