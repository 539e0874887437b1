/*
 * Receives the outcome of a camera switch. On success it queues an update of the facing, camera
 * name and capture format, then reports the camera state again. On error it reports a failure
 * tagged with the generation captured when the switch began.
 */
package ru.zenronor.android

import org.webrtc.CameraVideoCapturer

internal class CameraSwitchCallback(
    private val meshAudio: MeshAudio,
    private val generation: Int,
    private val target: String,
) : CameraVideoCapturer.CameraSwitchHandler {
    override fun onCameraSwitchDone(isFrontCamera: Boolean) {
        meshAudio.enqueue {
            // Ignore switches that finish after the session changed or the camera was disabled
            if (generation == meshAudio.session && meshAudio.enabled && meshAudio.cameraWanted && meshAudio.foreground) {
                meshAudio.front = isFrontCamera
                meshAudio.cameraName = target
                val format = meshAudio.cameraCaptureFormat(target)
                meshAudio.cameraSource?.adaptOutputFormat(format.width, format.height, 30)
                // framerate.max is scaled by 1000, so a max of 24000 gives min(30, 24) = 24 fps.
                meshAudio.capturer?.changeCaptureFormat(format.width, format.height, minOf(30, format.framerate.max / 1000))
                meshAudio.camera(meshAudio.session, true, meshAudio.front)
            }
        }
    }

    override fun onCameraSwitchError(message: String) { meshAudio.failure(generation, "Не удалось сменить камеру") }
}
