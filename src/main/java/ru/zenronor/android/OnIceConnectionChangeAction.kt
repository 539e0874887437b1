/*
 * Maps ICE connection state changes for a current peer onto the connection callback and the
 * restart logic. States not listed are ignored.
 */
package ru.zenronor.android

import kotlin.jvm.internal.Ref
import org.webrtc.PeerConnection
import org.webrtc.PeerConnection.IceConnectionState

internal class OnIceConnectionChangeAction(
    private val meshAudio: MeshAudio,
    private val peerId: String,
    private val state: IceConnectionState,
    private val created: Ref.ObjectRef<PeerConnection?>
) {
    fun invoke() {
        val peer = meshAudio.peers[peerId]?.takeIf {
            it.connection === created.element && meshAudio.current(
                it
            )
        } ?: return
        when (state) {
            IceConnectionState.CONNECTED, IceConnectionState.COMPLETED -> {
                // Reset on success, so the restart count starts from zero after a later failure.
                peer.restarts = 0
                meshAudio.connection(peer.session, peerId, true)
            }

            IceConnectionState.FAILED -> {
                meshAudio.connection(peer.session, peerId, false)
                // Only FAILED triggers a restart. DISCONNECTED just reports the loss, since ICE
                // may recover from it on its own.
                meshAudio.restart(peer)
            }

            IceConnectionState.DISCONNECTED -> meshAudio.connection(
                peer.session,
                peerId,
                false
            )

            else -> Unit
        }
    }
}
