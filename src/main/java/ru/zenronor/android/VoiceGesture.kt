/*
 * Defines three fixed voice gesture values; declaration order sets each ordinal.
 */
package ru.zenronor.android

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.delay

enum class VoiceGesture {
    HOLD,
    LOCK,
    CANCEL,
}

/*
 * Implements the chat composer's voice-message button and the timer row shown while a voice
 * message is recording. The button starts recording through `startVoice`, which checks the
 * microphone permission before calling `repo.recordVoice`. The gesture loop then reads
 * `repo.state` to learn whether recording actually began and whether it is still running. The
 * caller owns the `locked` flag: the button writes it through `setLocked` and receives it back,
 * with `recording`, to pick its icons.
 */

// Classifies a drag offset in dp: far enough up locks the recording, far enough left cancels it.
fun voiceGesture(x: Float, y: Float): VoiceGesture = when {
    // Upward movement must be at least as large as leftward movement. For example, (-60, -80)
    // gives LOCK because 80 ≥ 60. For (-100, -60), y passes the -56 threshold but 60 < 100, so it
    // falls through to the next case and x ≤ -72 gives CANCEL.
    y <= -56f && -y >= -x -> VoiceGesture.LOCK
    x <= -72f -> VoiceGesture.CANCEL
    else -> VoiceGesture.HOLD
}

@Composable
fun VoiceGestureButton(
    repo: AppRepository,
    peer: String,
    reply: Long,
    enabled: Boolean,
    recording: Boolean,
    locked: Boolean,
    setLocked: (Boolean) -> Unit,
    request: (() -> Unit) -> Unit
) {
    val context = LocalContext.current
    // `pointerInput` restarts only when `peer` or `repo` changes, so the gesture coroutine reads
    // this updated state to always call a `startVoice` lambda built with the current `enabled`,
    // `request` and `setLocked`.
    val start = rememberUpdatedState(remember(enabled, context, peer, reply, repo, request, setLocked) {
        { startVoice(enabled, context, request, setLocked, repo, peer, reply, false) }
    })
    val label = if (recording) "Отправить голосовое" else "Записать голосовое"
    Box(
        modifier = Modifier
            .size(48.dp)
            .semantics(mergeDescendants = true) {
                role = Role.Button
                contentDescription = label
                // While recording, the button stays actionable even if disabled, so the recording
                // can still be finished.
                if (!enabled && !recording) disabled()
                onClick(label) {
                    // An accessibility click cannot hold the button, so it finishes an active
                    // recording or starts one already locked.
                    activateVoice(recording, repo, enabled, context, request, setLocked, peer, reply)
                    true
                }
            }
            .onKeyEvent { event ->
                if (event.key == Key.Enter || event.key == Key.Spacebar) {
                    // It acts only on KeyUp, but it also consumes KeyDown, so Enter and Space
                    // never reach other handlers.
                    if (event.type == KeyEventType.KeyUp) activateVoice(recording, repo, enabled, context, request, setLocked, peer, reply)
                    true
                } else false
            }
            .focusable()
            .pointerInput(peer, repo) {
                awaitEachGesture {
                    val down = awaitFirstDown(false)
                    down.consume()
                    // If recording was already running at press time, this touch is treated as a
                    // tap to send: drag classification is skipped and only the release position
                    // matters.
                    val alreadyRecording = repo.state.value.recording
                    if (!alreadyRecording) start.value()
                    // If the button is disabled or permission is missing, no recording started and
                    // the gesture is dropped.
                    if (!repo.state.value.recording) return@awaitEachGesture
                    var mode = VoiceGesture.HOLD
                    var total = Offset.Zero
                    var handled = false
                    try {
                        while (true) {
                            val event = awaitPointerEvent()
                            val change = event.changes.firstOrNull { it.id == down.id } ?: break
                            // Stop tracking if recording ended elsewhere, for example through
                            // cancel or finish, or if another handler took the pointer.
                            if (!repo.state.value.recording || change.isConsumed) break
                            change.consume()
                            // The total is accumulated in pixels and divided by density below, so
                            // the dp thresholds in `voiceGesture` are independent of screen
                            // density.
                            total += change.position - change.previousPosition
                            // Once the mode leaves HOLD it stays fixed. After LOCK the loop keeps
                            // running, and the release then does nothing, so recording continues.
                            if (!alreadyRecording && mode == VoiceGesture.HOLD) {
                                mode = voiceGesture(total.x / density, total.y / density)
                                if (mode == VoiceGesture.LOCK) setLocked(true)
                                if (mode == VoiceGesture.CANCEL) {
                                    repo.cancelVoice()
                                    break
                                }
                            }
                            if (!change.pressed) {
                                handled = true
                                if (alreadyRecording) {
                                    // Release outside the button's bounds leaves the locked
                                    // recording running.
                                    if (change.position.x in 0f..size.width.toFloat() && change.position.y in 0f..size.height.toFloat()) repo.finishVoice()
                                } else if (mode == VoiceGesture.HOLD) {
                                    // A release within 300 ms of the press counts as a tap, so the
                                    // short recording is discarded and a hint to hold the button
                                    // is shown instead.
                                    if (change.uptimeMillis - down.uptimeMillis < 300) {
                                        repo.cancelVoice()
                                        repo.error("Удерживайте микрофон для записи")
                                    } else repo.finishVoice()
                                }
                                break
                            }
                        }
                    } finally {
                        // A hold-recording whose gesture ended without a release is interrupted.
                        if (!handled && !alreadyRecording && repo.state.value.recording) repo.interruptVoice()
                    }
                }
            },
        contentAlignment = Alignment.Center
    ) {
        if (recording) {
            Box(
                modifier = Modifier.size(38.dp).background(MaterialTheme.colorScheme.primary, CircleShape),
                contentAlignment = Alignment.Center
            ) {
                // When locked, a tap sends the message, so the Send icon replaces the mic.
                Icon(if (locked) Icons.AutoMirrored.Filled.Send else Icons.Default.Mic, null, Modifier.size(21.dp), MaterialTheme.colorScheme.onPrimary)
            }
        } else {
            Icon(Icons.Default.Mic, null, tint = if (enabled) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/**
 * Nothing happens when disabled. Without RECORD_AUDIO permission, it hands a callback to the
 * caller's `request`, and that callback shows the hint only if the same peer is still selected
 * when it runs.
 */
private fun startVoice(
    enabled: Boolean,
    context: Context,
    request: (() -> Unit) -> Unit,
    setLocked: (Boolean) -> Unit,
    repo: AppRepository,
    peer: String,
    reply: Long,
    lock: Boolean
) {
    if (!enabled) return
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
        request { if (repo.state.value.selectedPeer == peer) repo.error("Удерживайте микрофон для записи") }
        return
    }
    // `lock` is set before recording starts, so the status row shows the right state at once: the
    // press gesture passes false, while click and key activation pass true.
    setLocked(lock)
    repo.recordVoice(peer, reply)
}

private fun activateVoice(
    recording: Boolean,
    repo: AppRepository,
    enabled: Boolean,
    context: Context,
    request: (() -> Unit) -> Unit,
    setLocked: (Boolean) -> Unit,
    peer: String,
    reply: Long
) {
    // This toggles recording: finish if recording, otherwise start locked.
    if (recording) repo.finishVoice() else startVoice(enabled, context, request, setLocked, repo, peer, reply, true)
}

@Composable
fun RecordingStatus(modifier: Modifier, locked: Boolean, warning: String) {
    // The count is local and starts at 0 each time this composable enters composition, so it shows
    // seconds elapsed since the row appeared rather than a duration taken from the repository.
    val seconds = remember { mutableIntStateOf(0) }
    LaunchedEffect(Unit) {
        while (true) {
            delay(1_000)
            seconds.intValue += 1
        }
    }
    Row(
        modifier = modifier.heightIn(min = 48.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Icon(if (locked) Icons.Default.Lock else Icons.Default.ArrowUpward, null, Modifier.size(18.dp), MaterialTheme.colorScheme.error)
        // For example, 75 seconds is shown as "1:15".
        Text("%d:%02d".format(seconds.intValue / 60, seconds.intValue % 60), style = MaterialTheme.typography.labelLarge)
        Text(
            warning.ifEmpty { if (locked) "Запись без удержания" else "Вверх — закрепить" },
            modifier = Modifier.weight(1f).semantics { liveRegion = LiveRegionMode.Polite },
            style = MaterialTheme.typography.bodySmall
        )
    }
}
