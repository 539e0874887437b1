/*
 * Forwards a locally gathered ICE candidate to the remote peer through signalling, as an object
 * with sdp, sdpMid and sdpMLineIndex. It does this only when the callback belongs to the peer's
 * present connection and session.
 */
package ru.zenronor.android

import kotlin.jvm.internal.Ref
import org.webrtc.IceCandidate
import org.webrtc.PeerConnection

internal class OnIceCandidateAction(
    private val meshAudio: MeshAudio,
    private val peerId: String,
    private val candidate: IceCandidate,
    private val created: Ref.ObjectRef<PeerConnection?>
) {
    fun invoke() {
        val peer = meshAudio.peers[peerId]?.takeIf {
            it.connection === created.element && meshAudio.current(
                it
            )
        } ?: return
        meshAudio.signal(
            peer.session,
            peer.id,
            obj(
                "candidate" to obj(
                    "candidate" to candidate.sdp,
                    "sdpMid" to candidate.sdpMid,
                    "sdpMLineIndex" to candidate.sdpMLineIndex
                )
            )
        )
    }
}
