/*
 * Renders one chat attachment in Compose and also provides a full-screen image viewer. Images load
 * asynchronously through AttachmentImages.load into a Drawable, with a retry counter that restarts
 * the load. Voice audio is handed to an AttachmentAudioController, and any other file becomes a
 * button showing its name. Both image paths draw through AttachmentDrawable, which hosts a classic
 * ImageView. Per-attachment state is keyed by the profile identity key and the attachment id, so
 * switching either one starts from a clean state.
 */
package ru.zenronor.android

import android.graphics.drawable.AnimatedImageDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.widget.ImageView
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Picks a layout by checking in order: an image MIME type with a non-null identity, then voice
 * audio, then any other attachment as a text button that calls onOpen. An image attachment without
 * a session identity falls through to the later checks.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun ChatAttachmentView(attachment: Attachment, session: Session?, onOpen: () -> Unit, onHold: () -> Unit, onImageOpen: () -> Unit, playbackAllowed: Boolean = true) {
    val context = LocalContext.current; val identity = ProfileIdentity.from(session)
    // These three states are keyed by identity key and attachment id, so a different profile or
    // attachment starts with no drawable, no failure flag and a retry count of zero.
    val image = remember(identity?.key, attachment.id) { mutableStateOf<Drawable?>(null) }
    val imageFailed = remember(identity?.key, attachment.id) { mutableStateOf(false) }
    val imageRetry = remember(identity?.key, attachment.id) { mutableIntStateOf(0) }
    if (attachment.mime.startsWith("image/") && identity != null) {
        // The retry count is an effect key, so bumping it restarts the load. CancellationException
        // is rethrown so that leaving composition or a key change is not reported as a failed
        // load. Any other exception sets the failure flag.
        LaunchedEffect(identity.key, attachment.id, imageRetry.intValue) { imageFailed.value = false; try { image.value = AttachmentImages.load(context, identity, attachment) } catch (e: CancellationException) { throw e } catch (e: Exception) { imageFailed.value = true } }
        BoxWithConstraints {
            val drawable = image.value
            // The aspect ratio comes first from the loaded drawable, with its height clamped to at
            // least 1 to avoid dividing by zero. Before the image arrives, the cached ratio from
            // AttachmentImages is used, and otherwise 4:3. For example, a 1200×800 image gives
            // 1.5.
            val aspectRatio = drawable?.let { it.intrinsicWidth.toFloat() / it.intrinsicHeight.coerceAtLeast(1) } ?: AttachmentImages.aspectRatio(identity, attachment.id) ?: (4f / 3f)
            // Capping the width at 460dp times the ratio keeps the height at or below 460dp. With
            // a ratio of 1.5 and a maxWidth of 300dp, the box is 300×200dp. With a ratio of 0.5,
            // the width is at most 230dp and the height at most 460dp.
            val width = minOf(maxWidth, 460.dp * aspectRatio)
            Box(
                Modifier.width(width).height(width / aspectRatio).clip(RoundedCornerShape(16.dp)).combinedClickable(onClick = onImageOpen, onLongClick = onHold),
                contentAlignment = Alignment.Center,
            ) {
                when {
                    drawable != null -> AttachmentDrawable(drawable, Modifier.fillMaxSize())
                    // Incrementing the retry counter re-keys the load effect above, which clears
                    // the failure flag and tries again.
                    imageFailed.value -> TextButton({ imageRetry.value += 1 }) { Text("Повторить загрузку") }
                    else -> CircularProgressIndicator(Modifier.size(22.dp))
                }
            }
        }
    } else if (attachment.isVoiceAudio()) {
        AudioAttachmentButton(attachment, session, playbackAllowed)
    } else TextButton(onClick = onOpen, colors = ButtonDefaults.textButtonColors(contentColor = LocalContentColor.current)) { Text(attachment.name, maxLines = 2) }
}

/**
 * Shows nothing when the session has no identity. Otherwise it loads the image with 2880 passed to
 * AttachmentImages.load and shows it in an undecorated full-screen dialog with zoom, pan and
 * gesture dismissal.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun ChatImageViewer(attachment: Attachment, session: Session?, onDismiss: () -> Unit) {
    val identity = ProfileIdentity.from(session) ?: return
    val context = LocalContext.current; val image = remember(identity.key, attachment.id) { mutableStateOf<Drawable?>(null) }; val failed = remember(identity.key, attachment.id) { mutableStateOf(false) }; val retry = remember(identity.key, attachment.id) { mutableIntStateOf(0) }
    // Follows the same load pattern as the inline view, with its own failure flag and retry
    // counter.
    LaunchedEffect(identity.key, attachment.id, retry.intValue) { failed.value = false; try { image.value = AttachmentImages.load(context, identity, attachment, 2880) } catch (e: CancellationException) { throw e } catch (e: Exception) { failed.value = true } }
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)) {
        var scale by remember { mutableFloatStateOf(1f) }
        val size = remember { mutableStateOf(IntSize.Zero) }
        // Gesture coroutines run for a long time inside pointerInput. These updated-state holders
        // let them read the current scale, image and dismiss callback without restarting.
        val currentScale = rememberUpdatedState(scale)
        val currentImage = rememberUpdatedState(image.value)
        val currentDismiss = rememberUpdatedState(onDismiss)
        // Vertical drag distance after which the viewer is dismissed.
        val dismissThreshold = with(LocalDensity.current) { 90.dp.toPx() }
        val offset = remember { mutableStateOf(Offset.Zero) }
        // Zoom is clamped to the range 1 to 5; for example, a scale of 4 with a zoom change of 1.5
        // gives 5. Whenever the scale is back at exactly 1, the offset resets so the image
        // recentres.
        val zoomPanState = rememberTransformableState { zoomChange, panChange, _ ->
            scale = (scale * zoomChange).coerceIn(1f, 5f)
            offset.value = if (scale == 1f) Offset.Zero else offset.value + panChange
        }
        Box(
            Modifier.fillMaxSize().background(Color.Black).onSizeChanged { size.value = it }.pointerInput(size.value) {
                detectImageGestures(currentScale, currentImage, currentDismiss, size)
            }.pointerInput(dismissThreshold) { detectSwipeToDismiss(dismissThreshold, currentScale, currentDismiss) },
            contentAlignment = Alignment.TopStart,
        ) {
            // Scale and translation are applied in the graphics layer. Panning is allowed only
            // above 1.01, so leftover float error near 1 does not enable panning. Without an
            // image, a failed load shows a retry button and a pending load shows a spinner.
            image.value?.let { zoomable ->
                AttachmentDrawable(
                    zoomable,
                    Modifier.fillMaxSize()
                        .graphicsLayer { scaleX = scale; scaleY = scale; translationX = offset.value.x; translationY = offset.value.y }
                        .transformable(
                            state = zoomPanState,
                            canPan = { currentScale.value > 1.01f },
                            lockRotationOnZoomPan = false,
                        ),
                )
            } ?: if (failed.value) TextButton({ retry.intValue++ }, Modifier.align(Alignment.Center)) { Text("Не удалось открыть фото", color = Color.White) } else CircularProgressIndicator(Modifier.align(Alignment.Center))
            // The dialog does not fit system windows, so the close button adds status-bar padding
            // to stay below the status bar.
            IconButton(onDismiss, Modifier.align(Alignment.TopEnd).statusBarsPadding().padding(8.dp)) { Icon(Icons.Default.Close, "Закрыть", tint = Color.White) }
        }
    }
}

/**
 * Hosts the drawable in an ImageView, using fit-centre by default or centre-crop on request.
 */
@Composable
private fun AttachmentDrawable(drawable: Drawable, modifier: Modifier, centerCrop: Boolean = false) {
    // A separate drawable instance so that several views don't share animation state.
    val reusableDrawable = remember(drawable) { drawable.constantState?.newDrawable()?.mutate() ?: drawable }
    // AnimatedImageDrawable exists only from API 28, hence the version checks. Stopping it on
    // dispose keeps the animation from running after the view leaves composition.
    DisposableEffect(reusableDrawable) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) (reusableDrawable as? AnimatedImageDrawable)?.start()
        onDispose { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) (reusableDrawable as? AnimatedImageDrawable)?.stop() }
    }
    // The update block reapplies the scale type and drawable on every recomposition that changes
    // them.
    AndroidView(
        { ImageView(it) },
        modifier,
        update = {
            it.scaleType = if (centerCrop) ImageView.ScaleType.CENTER_CROP else ImageView.ScaleType.FIT_CENTER
            it.setImageDrawable(reusableDrawable)
        },
    )
}

/**
 * Shows a play/pause button and a seek slider for voice audio, driven by an
 * AttachmentAudioController that is rebuilt per attachment and identity.
 */
@Composable
private fun AudioAttachmentButton(attachment: Attachment, session: Session?, playbackAllowed: Boolean) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val identity = ProfileIdentity.from(session)
    // The controller reads permission through this holder, so later changes to playbackAllowed or
    // the session reach it without recreating it.
    val currentPlaybackAllowed = rememberUpdatedState(playbackAllowed && identity != null)
    val controller = remember(attachment.id, identity?.key) {
        // The file loader runs on the IO dispatcher. It throws CancellationException when there is
        // no identity, so that case is treated as a cancellation rather than an error.
        AttachmentAudioController(
            scope = scope,
            playbackAllowed = { currentPlaybackAllowed.value },
            load = { cancellationChecked ->
                if (identity == null) throw CancellationException()
                withContext(Dispatchers.IO) { loadAudioFile(attachment, context, identity, cancellationChecked) }
            },
            create = { AndroidAttachmentAudioPlayer() },
        )
    }
    val state by controller.state.collectAsState()
    // Disposes the controller when this composable leaves composition or when the controller is
    // replaced after a key change.
    DisposableEffect(controller) { AudioControllerDisposable(controller) }
    // Stops playback as soon as the caller disallows it, and runs again whenever that flag
    // changes.
    LaunchedEffect(controller, playbackAllowed) { if (!playbackAllowed) controller.interrupt() }
    val accent = LocalContentColor.current
    // Holds a pair of position and duration in the controller's units. The remaining-time label
    // treats them as milliseconds.
    val timeline = remember(controller) { mutableStateOf(0 to 0) }
    // Polls the playback position while audio is playing.
    LaunchedEffect(controller, state) { do { timeline.value = controller.timeline(); if (state.playing) delay(200) } while (state.playing) }
    // The do-while loop refreshes the timeline at least once on every state change, even when
    // audio is not playing.
    val (position, duration) = timeline.value
    val description = when {
        state.error -> "Повторить загрузку аудио"
        state.playing -> "Пауза"
        else -> "Воспроизвести голосовое"
    }
    Row(Modifier.width(242.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The button is disabled while loading or when playback is not allowed, including when
        // there is no identity. In the error state, toggle serves as the retry action.
        IconButton(
            onClick = controller::toggle,
            enabled = currentPlaybackAllowed.value && !state.loading,
            colors = IconButtonDefaults.iconButtonColors(containerColor = accent.copy(alpha = 0.11f), contentColor = accent),
        ) {
            if (state.loading) {
                CircularProgressIndicator(Modifier.size(20.dp), color = accent, strokeWidth = 2.dp)
            } else Icon(
                when { state.error -> Icons.Default.Refresh; state.playing -> Icons.Default.Pause; else -> Icons.Default.PlayArrow },
                description,
            )
        }
        // The slider appears only when playback is allowed, there is no error and the duration is
        // known and positive.
        if (playbackAllowed && !state.error && duration > 0) {
            // The draft value holds the thumb position during a drag so that polled positions
            // don't pull it back. On release the controller seeks, the timeline is updated at
            // once, and the draft is cleared.
            val draftPosition = remember(controller) { mutableStateOf<Float?>(null) }
            Slider(
                value = draftPosition.value ?: position.toFloat().coerceIn(0f, duration.toFloat()),
                onValueChange = { draftPosition.value = it },
                valueRange = 0f..duration.toFloat(),
                onValueChangeFinished = {
                    draftPosition.value?.toInt()?.let { target -> controller.seek(target); timeline.value = target to duration }
                    draftPosition.value = null
                },
                colors = SliderDefaults.colors(
                    thumbColor = accent,
                    activeTrackColor = accent,
                    inactiveTrackColor = accent.copy(alpha = 0.22f),
                ),
                modifier = Modifier.weight(1f).semantics { contentDescription = "Перемотка голосового сообщения" },
            )
            // The remaining time is rounded up to whole seconds. For a duration of 65000 and a
            // position of 3500, 61500 plus 999 divided by 1000 gives 62, shown as 1:02. A position
            // past the end clamps the value to 0:00.
            val visibleSeconds = ((duration - (draftPosition.value?.toInt() ?: position)).coerceAtLeast(0) + 999) / 1000
            Text("%d:%02d".format(visibleSeconds / 60, visibleSeconds % 60), style = MaterialTheme.typography.labelMedium)
        } else Text(
            when {
                // The fallback label checks its conditions in order: playback disallowed, then
                // loading, then error, then a generic label.
                !playbackAllowed -> "Аудио недоступно во время звонка"
                state.loading -> "Загружаем аудио…"
                state.error -> "Повторить загрузку аудио"
                else -> "Голосовое сообщение"
            },
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * Taps of the full-screen viewer: while the photo is not zoomed, a tap on the dark margin around
 * the fitted (fit-centre) photo closes the viewer; taps on the photo itself do nothing.
 */
private suspend fun PointerInputScope.detectImageGestures(scale: State<Float>, image: State<Drawable?>, dismiss: State<() -> Unit>, size: State<IntSize>) =
    detectTapGestures { tap ->
        val drawable = image.value ?: return@detectTapGestures
        val box = size.value
        if (scale.value > 1.01f || box.width == 0 || box.height == 0) return@detectTapGestures
        val fit = minOf(box.width / drawable.intrinsicWidth.coerceAtLeast(1).toFloat(), box.height / drawable.intrinsicHeight.coerceAtLeast(1).toFloat())
        val width = drawable.intrinsicWidth.coerceAtLeast(1) * fit
        val height = drawable.intrinsicHeight.coerceAtLeast(1) * fit
        val left = (box.width - width) / 2
        val top = (box.height - height) / 2
        if (tap.x !in left..left + width || tap.y !in top..top + height) dismiss.value()
    }

/**
 * A vertical swipe longer than threshold (in px, either direction) closes the viewer while the
 * photo is not zoomed; a zoomed photo pans instead.
 */
private suspend fun PointerInputScope.detectSwipeToDismiss(threshold: Float, scale: State<Float>, dismiss: State<() -> Unit>) {
    var dragged = 0f
    detectVerticalDragGestures(
        onDragStart = { dragged = 0f },
        onDragEnd = { if (abs(dragged) > threshold) dismiss.value() },
    ) { change, amount ->
        if (scale.value <= 1.01f) {
            dragged += amount
            change.consume()
        }
    }
}
