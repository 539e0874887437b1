/*
 * Creates, applies and sends a fresh local offer when WebRTC asks for renegotiation on a peer's
 * present connection.
 */
package ru.zenronor.android

import kotlin.jvm.internal.Ref
import org.webrtc.PeerConnection
import org.webrtc.PeerConnection.SignalingState

internal class OnRenegotiationNeededAction(
    private val meshAudio: MeshAudio,
    private val peerId: String,
    private val created: Ref.ObjectRef<PeerConnection?>
) {
    suspend fun invoke() {
        val peer = meshAudio.peers[peerId]?.takeIf {
            it.connection === created.element && meshAudio.current(
                it
            )
        } ?: return
        // A new offer may only start from a stable signalling state, so it is skipped while
        // another exchange is in progress.
        if (peer.connection.signalingState() != SignalingState.STABLE) return
        // Raised for the whole create, set and send sequence, and lowered in finally even on
        // failure or early return.
        peer.makingOffer = true
        try {
            val description = meshAudio.createSDP(
                peer.connection,
                true
            )
            // The peer may have gone stale during the suspending create call, so it is checked
            // again before the offer is applied.
            if (!meshAudio.current(peer)) return
            meshAudio.setSDP(
                peer.connection,
                description,
                true
            )
            meshAudio.sendSDP(
                peer,
                description
            )
        } finally {
            peer.makingOffer = false
        }
    }
}
