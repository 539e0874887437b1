/*
 * Turns off the local camera once it has proved unusable. Stale reports are dropped first, then
 * local state, the track, UI callbacks and every peer are updated, and a failure message is raised
 * last.
 */
package ru.zenronor.android

internal class CameraUnavailableReport(
    private val session: Int,
    private val meshAudio: MeshAudio
) {
    fun invoke() {
        // Only report for the session that asked for the camera and still wants it
        if (
            session != meshAudio.session ||
            !meshAudio.enabled ||
            !meshAudio.foreground ||
            !meshAudio.cameraWanted
        ) {
            return
        }

        // Cleared first so the guard above makes any repeat report for this session a no-op.
        meshAudio.cameraWanted = false
        meshAudio.cameraTrack?.setEnabled(false)
        meshAudio.video(meshAudio.session, meshAudio.userID, null, false)
        meshAudio.camera(meshAudio.session, false, meshAudio.front)
        for (peer in meshAudio.peers.values) meshAudio.signal(
            peer.session,
            peer.id,
            obj("mediaState" to obj("camera" to false))
        )
        meshAudio.failure(meshAudio.session, "Камера недоступна. Попробуйте включить её снова.")
    }
}
