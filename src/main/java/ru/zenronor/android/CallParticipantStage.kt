/*
 * Lays out the video area of a call. It picks one of three layouts from the member count and from
 * which members have camera or screen tracks: one main view with a small local overlay, two equal
 * rows, or a scrolling list. Screen views and participant cards take their size from the live
 * aspect ratio of a WebRTC track. videoAspectRatio measures that ratio by attaching a sink to the
 * track and posting size changes to the main thread. Taps call expand with either a member id or
 * "screen:" followed by the owner's id.
 */
package ru.zenronor.android

import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import org.webrtc.VideoSink
import org.webrtc.VideoTrack

@Composable
internal fun videoAspectRatio(track: VideoTrack): Float {
    val fallbackAspect = 9f / 16f
    val aspect = remember(track) { mutableFloatStateOf(fallbackAspect) }

    DisposableEffect(track) {
        // Runnables posted just before dispose can still run afterwards, so this flag stops them
        // from writing into a state the composition has dropped.
        val active = AtomicBoolean(true)
        // Starts at 0, which no accepted frame can produce, because both dimensions must be
        // positive.
        val lastSize = AtomicLong(0)
        // Frames can arrive off the main thread, so state writes are posted to the main looper.
        val mainHandler = Handler(Looper.getMainLooper())
        val sink = VideoSink { frame ->
            val width = frame.rotatedWidth
            val height = frame.rotatedHeight
            // Both dimensions packed into one value, so the state is only updated when the frame size changes.
            val packedSize = (width.toLong() shl 32) or height.toLong()
            // getAndSet compares and stores in one step, so only the first frame of a new size
            // posts. For example, a steady 1280×720 stream posts once, and further posts happen
            // only on rotation or a resolution change.
            if (width > 0 && height > 0 && lastSize.getAndSet(packedSize) != packedSize) {
                mainHandler.post {
                    // For example, 720×1280 gives 0.5625.
                    if (active.get()) aspect.floatValue = width.toFloat() / height
                }
            }
        }
        // Any exception from addSink or removeSink is swallowed, and the ratio then stays at the
        // fallback.
        runCatching { track.addSink(sink) }
        onDispose {
            active.set(false)
            runCatching { track.removeSink(sink) }
        }
    }

    // Reading floatValue during composition makes the caller recompose when the ratio changes.
    return aspect.floatValue
}

@Composable
internal fun CallParticipantStage(state: AppState, modifier: Modifier = Modifier, expand: (String) -> Unit) {
    // No call or no session yields an empty list and a null local id, which leads to the empty
    // list layout.
    val participants = state.call?.members.orEmpty()
    val localId = state.session?.user?.id
    // Only the first non-local member with a camera track is shown in the single-view layout.
    val remote = participants.firstOrNull { it.id != localId && state.videoTracks[it.id] != null }
    val local = participants.firstOrNull { it.id == localId }
    // Sorting the keys makes the chosen screen stable regardless of map order, and only one screen
    // is shown when there are at most two members.
    val screenOwner = state.screenTracks.keys.sorted().firstOrNull()
    // For example, two members where only the local camera is on: the local card fills the box,
    // and no overlay appears because remote and screenOwner are both null.
    if (participants.size <= 2 && (remote != null || screenOwner != null || local != null && state.videoTracks[local.id] != null)) {
        Box(modifier) {
            // getValue cannot miss here, because screenOwner was taken from the same map's keys.
            if (screenOwner != null) CallAspectVideo(state.screenTracks.getValue(screenOwner), Modifier.fillMaxSize().clickable { expand("screen:$screenOwner") })
            else (remote ?: local)?.let { CallParticipantCard(it, state, Modifier.fillMaxSize(), expand) }
            // The small local card sits in the bottom-end corner only when something else occupies
            // the main view.
            if (local != null && (remote != null || screenOwner != null)) {
                CallParticipantCard(local, state, Modifier.align(Alignment.BottomEnd).padding(8.dp).width(104.dp).height(148.dp), expand, overlay = true)
            }
        }
    } else if (participants.size <= 2) Column(modifier, verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // With at most two members and no video, the cards split the height equally by weight.
        participants.forEach { CallParticipantCard(it, state, Modifier.weight(1f).fillMaxWidth(), expand) }
    } else LazyColumn(modifier, verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // With three or more members, all screens come first, then every member. The "screen:"
        // prefix keeps screen keys from colliding with member ids.
        items(state.screenTracks.keys.sorted(), key = { "screen:$it" }) { owner ->
            CallAspectVideo(state.screenTracks.getValue(owner), Modifier.fillMaxWidth().height(260.dp).clickable { expand("screen:$owner") })
        }
        items(participants, key = { it.id }) { CallParticipantCard(it, state, Modifier.fillMaxWidth().height(260.dp), expand) }
    }
}

@Composable
private fun CallAspectVideo(track: VideoTrack, modifier: Modifier) {
    val aspectRatio = videoAspectRatio(track)
    BoxWithConstraints(modifier, contentAlignment = Alignment.Center) {
        // Fits the largest box of the track's ratio inside the constraints. For example, with a
        // maximum of 400×300 and a ratio of 16/9, the width is min(400, 533) = 400 and the height
        // is 225.
        val width = minOf(maxWidth, maxHeight * aspectRatio)
        Box(Modifier.width(width).height(width / aspectRatio).clip(RoundedCornerShape(22.dp))) {
            CallVideoView(track, Modifier.fillMaxSize(), fit = true)
            Icon(
                Icons.Default.Fullscreen,
                "Развернуть трансляцию экрана",
                Modifier.align(Alignment.BottomEnd).padding(12.dp),
                Color.White,
            )
        }
    }
}

@Composable
private fun CallParticipantCard(user: User, state: AppState, modifier: Modifier, expand: (String) -> Unit, overlay: Boolean = false) {
    val local = user.id == state.session?.user?.id
    // The value is null for a remote member without a voice state, which selects the waiting label
    // below.
    val muted = if (local) state.muted else state.voiceStates[user.id]?.muted
    // Requiring exactly false means an unknown mute state never shows as speaking.
    val speaking = user.id in state.speaking && muted == false
    val track = state.videoTracks[user.id]
    val trackAspectRatio = track?.let { videoAspectRatio(it) }
    val speakColor = MaterialTheme.colorScheme.tertiary
    BoxWithConstraints(modifier, contentAlignment = Alignment.Center) {
        // Without a track, the card takes the full constraints instead of a fitted ratio.
        val cardWidth = if (trackAspectRatio != null) minOf(maxWidth, maxHeight * trackAspectRatio) else maxWidth
        val cardHeight = if (trackAspectRatio != null) cardWidth / trackAspectRatio else maxHeight
        Surface(
            modifier = Modifier
                .width(cardWidth)
                .height(cardHeight),
            shape = RoundedCornerShape(22.dp),
            color = MaterialTheme.colorScheme.surfaceVariant,
            border = BorderStroke(if (speaking) 3.dp else 1.dp, if (speaking) speakColor else MaterialTheme.colorScheme.outlineVariant),
        ) {
            // Tapping expands only when there is video, and it passes the member id.
            Box(Modifier.fillMaxSize().clickable(enabled = track != null, onClickLabel = "Развернуть видео") { expand(user.id) }) {
                // The third argument is true only for the local user on the front camera.
                if (track != null) CallVideoView(track, Modifier.fillMaxSize(), local && state.frontCamera, fit = true, zOrderMediaOverlay = overlay)
                else UserAvatar(
                    user,
                    state.session,
                    minOf(88.dp, cardHeight * 0.52f),
                    Modifier.align(Alignment.Center).then(if (speaking) Modifier.border(3.dp, speakColor, CircleShape) else Modifier),
                )
                Row(
                    Modifier.align(Alignment.BottomStart).fillMaxWidth().background(if (track == null) Color.Transparent else Color.Black.copy(alpha = 0.65f)).padding(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        user.name + if (local) " (Вы)" else "",
                        Modifier.weight(1f),
                        color = if (track == null) MaterialTheme.colorScheme.onSurfaceVariant else Color.White,
                        style = MaterialTheme.typography.labelMedium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    val voiceIcon = when {
                        muted == true -> Icons.Default.MicOff
                        speaking -> Icons.Default.GraphicEq
                        else -> Icons.Default.Mic
                    }
                    val voiceLabel = when {
                        muted == true -> "Микрофон выключен"
                        speaking -> "Говорит"
                        muted == false -> "Микрофон включён"
                        else -> "Ожидание подключения"
                    }
                    val voiceTint = when {
                        // Over video, the icon is always white, whatever the mute or speaking
                        // state.
                        track != null -> Color.White
                        muted == true -> MaterialTheme.colorScheme.error
                        speaking -> MaterialTheme.colorScheme.tertiary
                        else -> MaterialTheme.colorScheme.onSurfaceVariant
                    }
                    Icon(
                        voiceIcon,
                        voiceLabel,
                        Modifier.size(18.dp),
                        voiceTint,
                    )
                }
            }
        }
    }
}
