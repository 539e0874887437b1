/*
 * Renders the shared watch-together screen for a group, where one synchronized video is played by
 * everyone. It reads the shared session state, the app connection state and a ticking clock, then
 * draws the player, the error and retry actions, play or pause, a shared seek slider, a local
 * volume slider and a form for loading a new link. Every shared action goes through model.command,
 * so it reaches the rest of the group. Player readiness, errors, duration and volume come from the
 * controller instead. The slider drag value lives in seek until release, so the thumb does not
 * jump back on each clock tick.
 */
package ru.zenronor.android

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.ranges.rangeTo
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn
import kotlin.text.take

/**
 * Callers own all the state passed in. The clock value only feeds position calculation, so each
 * change in it recomposes the player and the time label.
 */
@Composable
internal fun WatchTogetherContent(
    padding: PaddingValues,
    group: Group,
    controller: NativeYouTubeController,
    context: Context,
    model: WatchTogetherModel,
    url: MutableState<String>,
    scope: kotlinx.coroutines.CoroutineScope,
    onClose: () -> Unit,
    state: State<WatchTogetherState>,
    app: State<AppState>,
    clock: MutableLongState,
    seek: MutableState<Float?>,
) {
    // The outer padding is applied and its insets consumed before scrolling, so the inner 16dp
    // spacing is added inside the scrollable area.
    Column(
        Modifier
            .fillMaxSize()
            .padding(padding)
            .consumeWindowInsets(padding)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text("Видео YouTube для группы «${group.name}». Пауза и перемотка общие для всех.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        // The spinner does not replace the content; the player or hint below can appear together
        // with it.
        if (state.value.loading) {
            CircularProgressIndicator(Modifier.size(24.dp))
            Text("Загрузка просмотра…")
        }
        if (!app.value.connected) {
            Text("Соединение потеряно. Ожидаем подключения…", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        val snap = state.value.snapshot
        // The player needs a snapshot with a non-empty videoId; otherwise the hint shows only once
        // loading has finished.
        if (snap != null && snap.videoId.isNotEmpty()) {
            NativeYouTubePlayer(
                controller = controller,
                snapshot = snap,
                position = state.value.position(clock.longValue),
                modifier = Modifier.fillMaxWidth().height(230.dp),
            )
            if (!controller.ready && controller.error.isEmpty()) Text("Загрузка YouTube…")
            // On a player error the user can retry locally or open the same videoId outside the
            // app.
            if (controller.error.isNotEmpty()) {
                Text(controller.error, color = MaterialTheme.colorScheme.error)
                TextButton(controller::reload) { Text("Повторить запуск на этом устройстве") }
                TextButton({ context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=${snap.videoId}"))) }) { Text("Открыть это видео в YouTube") }
            }
            if (controller.blocked) Button(controller::enable) { Text("Разблокировать проигрыватель на этом устройстве") }
            // The button sends the opposite of the shared playing flag. It stays disabled until
            // the player is ready, has no error, no command is busy and the connection is up.
            Button(
                onClick = { model.command(if (snap.playing) "pause" else "play") },
                modifier = Modifier.heightIn(min = 48.dp),
                enabled = controller.ready && controller.error.isEmpty() && !state.value.busy && app.value.connected,
            ) { Text(if (snap.playing) "Пауза" else "Смотреть") }
            // An in-progress drag takes priority over the clock-derived position, so the label
            // follows the thumb while dragging.
            val localPosition = seek.value?.toDouble() ?: state.value.position(clock.longValue)
            Text("${watchTime(localPosition)} / ${watchTime(controller.duration)}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
            Text("Позиция видео", style = MaterialTheme.typography.bodyMedium)
            // The upper bound is at least 1, so the range stays valid before the duration is
            // known. For example, with a duration of 0 the range is 0..1 and any position is
            // clamped into it. Releasing the thumb sends one seek and then clears seek, which
            // hands control back to the shared position.
            Slider(
                value = (seek.value ?: localPosition.toFloat()).coerceIn(0f, controller.duration.toFloat().coerceAtLeast(1f)),
                onValueChange = { seek.value = it },
                onValueChangeFinished = { seek.value?.let { model.command("seek", position = it.toDouble()) }; seek.value = null },
                enabled = controller.ready && controller.duration > 0 && controller.error.isEmpty() && !state.value.busy && app.value.connected,
                valueRange = 0f..controller.duration.toFloat().coerceAtLeast(1f),
                modifier = Modifier.fillMaxWidth().semantics { contentDescription = "Перемотка для всех" },
            )
            // Volume goes only to the controller and is never sent through the model, so each
            // device keeps its own level.
            Text("Громкость на этом устройстве")
            Slider(
                value = controller.volume,
                onValueChange = NativeYouTubeVolumeSetter(controller),
                valueRange = 0f..100f,
                modifier = Modifier.fillMaxWidth().semantics { contentDescription = "Громкость видео на этом устройстве" },
            )
        } else if (!state.value.loading) Text("Добавьте ссылку на видео и смотрите его вместе. Каждый участник может управлять просмотром.")
        // Input is cut to 2048 characters on every edit, including pasted text.
        OutlinedTextField(url.value, { url.value = it.take(2048) }, Modifier.fillMaxWidth(), label = { Text("YouTube ссылка") }, placeholder = { Text("https://youtu.be/...") }, keyboardOptions = androidx.compose.foundation.text.KeyboardOptions(keyboardType = KeyboardType.Uri), singleLine = true)
        // Loading always restarts at position 0. It needs an existing snapshot, so it cannot run
        // before the first session state arrives.
        Button({ model.command("load", url = url.value, position = 0.0) }, Modifier.fillMaxWidth().heightIn(min = 48.dp), enabled = state.value.snapshot != null && !state.value.busy && app.value.connected && url.value.isNotBlank()) { Text(if (state.value.busy) "Загрузка…" else "Загрузить видео всем") }
        if (state.value.error.isNotEmpty()) {
            Text(state.value.error, color = MaterialTheme.colorScheme.error)
            // The reconnect runs in the caller's scope, so it is not tied to this composition.
            TextButton({ scope.launch { model.refresh() } }) { Text("Повторить подключение") }
        }
        // Closing is offered only while a call is present in the app state.
        if (app.value.call != null) TextButton(onClose) { Text("Закрыть просмотр") }
    }
}
