/*
 * Handles a remote track arriving on a peer's connection, but only if the callback comes from that
 * peer's present connection and session. Audio tracks follow the deafened state and may be marked
 * as voice. Video tracks are classed as screen or camera, recorded by receiver id and passed to
 * the video callback.
 */
package ru.zenronor.android

import kotlin.jvm.internal.Ref
import org.webrtc.AudioTrack
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.RtpReceiver
import org.webrtc.VideoTrack

internal class OnAddTrackAction(
    private val meshAudio: MeshAudio,
    private val peerId: String,
    private val receiver: RtpReceiver,
    private val remoteStreams: Array<out MediaStream>,
    private val created: Ref.ObjectRef<PeerConnection?>
) {
    fun invoke() {
        // The identity check on created.element drops callbacks from a connection that the peer
        // has since replaced.
        val peer = meshAudio.peers[peerId]?.takeIf {
            it.connection === created.element && meshAudio.current(
                it
            )
        } ?: return
        when (val track = receiver.track()) {
            is AudioTrack -> {
                track.setEnabled(!meshAudio.deafened)
                // A track is voice if it belongs to the announced voice stream, or if none was announced
                val voice = remoteStreams.any { stream ->
                    stream.id == peer.voiceStream
                } || peer.voiceStream.isEmpty()
                if (voice) peer.voiceTracks.add(track.id())
            }

            is VideoTrack -> {
                // A track is screen if any stream containing it matches the announced screen
                // stream id or has "screen" in its id, ignoring case. For example, id
                // "ScreenShare" counts even when nothing was announced.
                val screen = remoteStreams.any { stream ->
                    stream.id == peer.screenStream || stream.id.contains("screen", true)
                }
                // OnRemoveTrackAction uses this receiver-id map later to know which kind of video
                // to clear.
                peer.videoReceivers[receiver.id()] = screen
                if (!screen) peer.cameraVideo = track
                meshAudio.video(
                    peer.session,
                    peerId,
                    track,
                    screen
                )
            }
        }
    }
}
