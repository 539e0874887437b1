/*
 * Shows a WebRTC video track inside Compose by wrapping a SurfaceViewRenderer. The renderer is
 * built once per track and overlay flag, fed frames while in composition and released when it
 * leaves. Mirror and scaling are applied again on every recomposition.
 */
package ru.zenronor.android

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack

@Composable
fun CallVideoView(
    track: VideoTrack,
    modifier: Modifier = Modifier,
    mirror: Boolean = false,
    fit: Boolean = true,
    zOrderMediaOverlay: Boolean = false,
) {
    val context = LocalContext.current
    // Keyed on zOrderMediaOverlay because overlay order is only set here at creation, so changing
    // it builds a new renderer.
    val renderer = remember(track, zOrderMediaOverlay) {
        SurfaceViewRenderer(context).apply {
            init(NativeVideoContext.egl.eglBaseContext, null)
            setZOrderMediaOverlay(zOrderMediaOverlay)
            setEnableHardwareScaler(true)
        }
    }
    DisposableEffect(track, renderer) {
        runCatching { track.addSink(renderer) }
        // The sink is removed before release so the track stops sending frames to a released
        // renderer.
        onDispose {
            runCatching { track.removeSink(renderer) }
            renderer.release()
        }
    }
    // Keyed on the renderer, so a new one replaces the released one in the view tree.
    key(renderer) {
        AndroidView(
            factory = { renderer },
            modifier = modifier,
            update = { view ->
                view.setMirror(mirror)
                view.setScalingType(
                    if (fit) RendererCommon.ScalingType.SCALE_ASPECT_FIT
                    else RendererCommon.ScalingType.SCALE_ASPECT_FILL
                )
            },
        )
    }
}
