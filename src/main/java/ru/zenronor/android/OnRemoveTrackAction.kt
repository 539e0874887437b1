/*
 * Clears a peer's remote video when its receiver is removed, using the screen flag that
 * OnAddTrackAction stored under the receiver id.
 */
package ru.zenronor.android

import kotlin.jvm.internal.Ref
import org.webrtc.PeerConnection
import org.webrtc.RtpReceiver

internal class OnRemoveTrackAction(
    private val meshAudio: MeshAudio,
    private val peerId: String,
    private val receiver: RtpReceiver,
    private val created: Ref.ObjectRef<PeerConnection?>
) {
    fun invoke() {
        val peer = meshAudio.peers[peerId]?.takeIf {
            it.connection === created.element && meshAudio.current(
                it
            )
        } ?: return
        // Receivers that were never recorded, such as audio ones, make remove return null and
        // cause no callback.
        peer.videoReceivers.remove(receiver.id())?.let { screen ->
            if (!screen) peer.cameraVideo = null
            meshAudio.video(
                peer.session,
                peerId,
                null,
                screen
            )
        }
    }
}
