/*
 * Stand-in for org.webrtc (see PeerConnection.kt): the EGL context, the renderer view and the
 * cameras the app calls. The device has a back camera "0" and a front camera "1"; capture, switch
 * and stop report through the handlers the real camera uses, and no frames are produced. The
 * renderer is a plain SurfaceView that draws nothing.
 */
package org.webrtc

import android.content.Context
import android.view.SurfaceView

class EglBase private constructor() {
    class Context internal constructor()
    val eglBaseContext = Context()
    companion object { @JvmStatic fun create() = EglBase() }
}

class SurfaceTextureHelper private constructor() {
    fun dispose() = Unit
    companion object { @JvmStatic fun create(name: String, context: EglBase.Context?) = SurfaceTextureHelper() }
}

class RendererCommon private constructor() {
    enum class ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL }
    interface RendererEvents
}

class SurfaceViewRenderer(context: Context) : SurfaceView(context), VideoSink {
    fun init(context: EglBase.Context?, events: RendererCommon.RendererEvents?) = Unit
    fun setEnableHardwareScaler(enabled: Boolean) = Unit
    fun setMirror(mirror: Boolean) = Unit
    fun setScalingType(type: RendererCommon.ScalingType) = Unit
    fun release() = Unit
    override fun onFrame(frame: VideoFrame) = Unit
}

class CameraEnumerationAndroid private constructor() {
    class CaptureFormat internal constructor(@JvmField val width: Int, @JvmField val height: Int, @JvmField val framerate: FramerateRange) {
        class FramerateRange internal constructor(@JvmField val min: Int, @JvmField val max: Int)
    }
}

interface CameraVideoCapturer {
    interface CameraEventsHandler {
        fun onCameraError(error: String)
        fun onCameraDisconnected()
        fun onCameraFreezed(error: String)
        fun onCameraOpening(cameraName: String)
        fun onFirstFrameAvailable()
        fun onCameraClosed()
    }
    interface CameraSwitchHandler {
        fun onCameraSwitchDone(isFrontCamera: Boolean)
        fun onCameraSwitchError(error: String)
    }
    fun initialize(helper: SurfaceTextureHelper?, context: Context, observer: CapturerObserver)
    fun startCapture(width: Int, height: Int, framerate: Int)
    fun stopCapture()
    fun changeCaptureFormat(width: Int, height: Int, framerate: Int)
    fun switchCamera(handler: CameraSwitchHandler, cameraName: String)
    fun dispose()
}

class Camera2Enumerator(context: Context) {
    val deviceNames: Array<String> = arrayOf("0", "1")
    fun isFrontFacing(name: String) = name == "1"
    /**
     * Gives the same two formats for any camera name, while the library reads each camera's own
     * characteristics.
     */
    fun getSupportedFormats(name: String): List<CameraEnumerationAndroid.CaptureFormat>? = listOf(
        CameraEnumerationAndroid.CaptureFormat(1280, 720, CameraEnumerationAndroid.CaptureFormat.FramerateRange(15_000, 30_000)),
        CameraEnumerationAndroid.CaptureFormat(1920, 1080, CameraEnumerationAndroid.CaptureFormat.FramerateRange(30_000, 30_000)),
    )
    fun createCapturer(name: String, events: CameraVideoCapturer.CameraEventsHandler): CameraVideoCapturer? = object : CameraVideoCapturer {
        private var camera = name
        private var capturing = false
        override fun initialize(helper: SurfaceTextureHelper?, context: Context, observer: CapturerObserver) = Unit
        // Ignores size and rate and reports an opened camera and a first frame, yet sends the
        // observer no frame, unlike the library's capturer.
        override fun startCapture(width: Int, height: Int, framerate: Int) {
            capturing = true
            val opened = camera
            StandInThread.post { events.onCameraOpening(opened); events.onFirstFrameAvailable() }
        }
        override fun stopCapture() {
            if (!capturing) return
            capturing = false
            StandInThread.post { events.onCameraClosed() }
        }
        override fun changeCaptureFormat(width: Int, height: Int, framerate: Int) = Unit
        // Always reports success, even for an unknown name, whereas the library's capturer can
        // report failure through onCameraSwitchError.
        override fun switchCamera(handler: CameraVideoCapturer.CameraSwitchHandler, cameraName: String) {
            camera = cameraName
            StandInThread.post { handler.onCameraSwitchDone(isFrontFacing(cameraName)) }
        }
        override fun dispose() = Unit
    }
}
