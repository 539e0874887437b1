/*
 * Stand-in for org.webrtc (the WebRTC engine), not the real library: the served Android build loads a
 * native library that this JVM cannot load, so the app's calls compile and run against these plain
 * Kotlin classes, which hold only the members the app calls. No audio or video moves. A peer
 * connection writes its offers and answers as plain text (an "a=track:<kind> <track id> <stream
 * ids>" line per local track and an "a=ice-ufrag" line) and its ICE candidates as plain text too;
 * the app's own signalling carries them to the other side, whose stand-in reads the tracks back and
 * reports them as remote tracks. A connection reports CHECKING then CONNECTED once it has both
 * descriptions and a remote candidate, so each side runs its real sequence (negotiation, connected,
 * remote tracks, camera state, hang-up). Observer and SDP callbacks come on one stand-in thread, as
 * WebRTC calls them on its signalling thread.
 */
package org.webrtc

import java.util.UUID
import java.util.concurrent.Executors

// The stand-in's signalling thread: every observer callback runs here, in the order posted.
internal object StandInThread {
    private val executor = Executors.newSingleThreadExecutor { Thread(it, "webrtc-stand-in").apply { isDaemon = true } }
    fun post(block: () -> Unit) = executor.execute(block)
}

class SessionDescription(@JvmField val type: Type, @JvmField val description: String) {
    enum class Type {
        OFFER, PRANSWER, ANSWER, ROLLBACK;
        fun canonicalForm(): String = name.lowercase()
    }
}

interface SdpObserver {
    fun onCreateSuccess(description: SessionDescription)
    fun onSetSuccess()
    fun onCreateFailure(error: String)
    fun onSetFailure(error: String)
}

class IceCandidate(@JvmField val sdpMid: String?, @JvmField val sdpMLineIndex: Int, @JvmField val sdp: String)

class MediaConstraints {
    class KeyValuePair(val key: String, val value: String)
    @JvmField val optional = mutableListOf<KeyValuePair>()
}

class DataChannel {
    /**
     * This stub's close does nothing: no state changes and no observer callbacks.
     */
    fun close() = Unit
}

class MediaStream(val id: String) {
    @JvmField val audioTracks = mutableListOf<AudioTrack>()
}

class RtpParameters {
    enum class DegradationPreference { BALANCED }
    class Encoding {
        @JvmField var maxBitrateBps: Int? = null
        @JvmField var minBitrateBps: Int? = null
        @JvmField var maxFramerate: Int? = null
        @JvmField var scaleResolutionDownBy: Double? = null
    }
    @JvmField var degradationPreference: DegradationPreference? = null
    /**
     * The encodings list always holds one default Encoding here, whatever tracks or streams the
     * sender has, unlike the real library, where it reflects the sender's negotiated encodings.
     */
    @JvmField val encodings = listOf(Encoding())
}

class RtpSender internal constructor(private val track: MediaStreamTrack?, internal val streamIds: List<String>) {
    private var current = RtpParameters()
    /**
     * Every read returns the same object in this stub, so edits to it take effect without
     * setParameters; the real RtpSender returns a fresh copy on each call.
     */
    val parameters: RtpParameters get() = current
    /**
     * This stub accepts any parameters and always returns true; the real sender can refuse changes
     * it does not allow and return false.
     */
    fun setParameters(parameters: RtpParameters): Boolean { current = parameters; return true }
    fun track(): MediaStreamTrack? = track
}

class RtpReceiver internal constructor(private val id: String, private val track: MediaStreamTrack) {
    fun track(): MediaStreamTrack = track
    fun id(): String = id
}

class RtpCapabilities internal constructor(@JvmField val codecs: List<CodecCapability>) {
    class CodecCapability internal constructor(@JvmField val name: String, @JvmField val parameters: Map<String, String>)
}

class RtpTransceiver internal constructor(val mediaType: MediaStreamTrack.MediaType) {
    /**
     * This stub ignores the list; the real transceiver uses it to order the codecs it offers.
     */
    fun setCodecPreferences(codecs: List<RtpCapabilities.CodecCapability>) = Unit
}

class RTCStats internal constructor(val type: String, val members: Map<String, Any>)

class RTCStatsReport internal constructor(val statsMap: Map<String, RTCStats>)

fun interface RTCStatsCollectorCallback {
    fun onStatsDelivered(report: RTCStatsReport)
}

class PeerConnection internal constructor(private val observer: Observer) {
    enum class SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }
    enum class IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    enum class IceGatheringState { NEW, GATHERING, COMPLETE }
    enum class SdpSemantics { UNIFIED_PLAN }
    enum class ContinualGatheringPolicy { GATHER_CONTINUALLY }

    class IceServer internal constructor(val urls: List<String>, val username: String, val password: String) {
        class Builder internal constructor(private val urls: List<String>) {
            private var username = ""
            private var password = ""
            fun setUsername(value: String) = apply { username = value }
            fun setPassword(value: String) = apply { password = value }
            fun createIceServer() = IceServer(urls, username, password)
        }
        companion object { @JvmStatic fun builder(urls: List<String>) = Builder(urls) }
    }

    class RTCConfiguration(@JvmField val iceServers: List<IceServer>) {
        @JvmField var sdpSemantics: SdpSemantics? = null
        @JvmField var continualGatheringPolicy: ContinualGatheringPolicy? = null
    }

    interface Observer {
        fun onSignalingChange(state: SignalingState)
        fun onIceConnectionChange(state: IceConnectionState)
        fun onIceConnectionReceivingChange(receiving: Boolean)
        fun onIceGatheringChange(state: IceGatheringState)
        fun onIceCandidate(candidate: IceCandidate)
        fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>)
        fun onAddStream(stream: MediaStream)
        fun onRemoveStream(stream: MediaStream)
        fun onDataChannel(dataChannel: DataChannel)
        fun onRenegotiationNeeded()
        fun onAddTrack(receiver: RtpReceiver, streams: Array<out MediaStream>) = Unit
        fun onRemoveTrack(receiver: RtpReceiver) = Unit
    }

    // A remote track as the other side's text names it.
    private data class Remote(val kind: String, val track: String, val streams: List<String>)

    private val senders = mutableListOf<RtpSender>()
    private val transceiverList = mutableListOf<RtpTransceiver>()
    private val remoteReceivers = linkedMapOf<Remote, RtpReceiver>()
    private var receiverCount = 0
    private var state = SignalingState.STABLE
    private var ice = IceConnectionState.NEW
    private var ufrag = newUfrag()
    private var remoteCandidates = 0
    private var negotiationPending = false
    private var local: SessionDescription? = null
    private var remote: SessionDescription? = null
    private var closed = false

    val remoteDescription: SessionDescription? @Synchronized get() = remote
    val receivers: List<RtpReceiver> @Synchronized get() = remoteReceivers.values.toList()
    val transceivers: List<RtpTransceiver> @Synchronized get() = transceiverList.toList()

    @Synchronized fun signalingState(): SignalingState = state

    @Synchronized fun addTrack(track: MediaStreamTrack?, streamIds: List<String>): RtpSender {
        val sender = RtpSender(track, streamIds)
        senders += sender
        transceiverList += RtpTransceiver(track?.kindType ?: MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO)
        negotiationNeeded()
        return sender
    }

    @Synchronized fun restartIce() {
        ufrag = newUfrag()
        remoteCandidates = 0
        negotiationNeeded()
    }

    /**
     * The constraints are ignored in this stub, as they are in createAnswer.
     */
    @Synchronized fun createOffer(observer: SdpObserver, constraints: MediaConstraints) {
        val text = describe()
        StandInThread.post { observer.onCreateSuccess(SessionDescription(SessionDescription.Type.OFFER, text)) }
    }

    @Synchronized fun createAnswer(observer: SdpObserver, constraints: MediaConstraints) {
        val text = describe()
        val ready = state == SignalingState.HAVE_REMOTE_OFFER
        StandInThread.post {
            if (ready) observer.onCreateSuccess(SessionDescription(SessionDescription.Type.ANSWER, text))
            else observer.onCreateFailure("CreateAnswer called without a remote offer")
        }
    }

    @Synchronized fun setLocalDescription(observer: SdpObserver, description: SessionDescription) {
        val error = when (description.type) {
            SessionDescription.Type.ROLLBACK -> if (state == SignalingState.HAVE_LOCAL_OFFER) null else "Rollback in state $state"
            SessionDescription.Type.OFFER -> if (state == SignalingState.STABLE || state == SignalingState.HAVE_LOCAL_OFFER) null else "SetLocalDescription(offer) in state $state"
            else -> if (state == SignalingState.HAVE_REMOTE_OFFER) null else "SetLocalDescription(answer) in state $state"
        }
        if (error != null) return StandInThread.post { observer.onSetFailure(error) }
        state = when (description.type) {
            SessionDescription.Type.OFFER -> SignalingState.HAVE_LOCAL_OFFER
            else -> SignalingState.STABLE
        }
        if (description.type != SessionDescription.Type.ROLLBACK) local = description
        val next = state
        // This stub always gives one fixed loopback host candidate and never calls
        // onIceGatheringChange. Real WebRTC gathers candidates from the network interfaces and the
        // configured ICE servers, and it reports GATHERING and then COMPLETE.
        val candidate = IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 9 typ host ufrag $ufrag")
        StandInThread.post {
            observer.onSetSuccess()
            this.observer.onSignalingChange(next)
            if (description.type != SessionDescription.Type.ROLLBACK) this.observer.onIceCandidate(candidate)
        }
        afterChange()
    }

    @Synchronized fun setRemoteDescription(observer: SdpObserver, description: SessionDescription) {
        val offer = description.type == SessionDescription.Type.OFFER
        val error = when {
            offer && state != SignalingState.STABLE && state != SignalingState.HAVE_REMOTE_OFFER -> "SetRemoteDescription(offer) in state $state"
            !offer && state != SignalingState.HAVE_LOCAL_OFFER -> "SetRemoteDescription(answer) in state $state"
            else -> null
        }
        if (error != null) return StandInThread.post { observer.onSetFailure(error) }
        if (remote?.description?.let(::ufragOf) != ufragOf(description.description)) remoteCandidates = 0
        state = if (offer) SignalingState.HAVE_REMOTE_OFFER else SignalingState.STABLE
        remote = description
        val next = state
        // Tracks the other side no longer lists are removed, new ones are added, known ones stay.
        val listed = description.description.lines().filter { it.startsWith("a=track:") }.map { line ->
            val parts = line.removePrefix("a=track:").trim().split(' ')
            Remote(parts[0], parts.getOrElse(1) { "" }, parts.getOrNull(2)?.split(',').orEmpty())
        }
        val removed = (remoteReceivers.keys - listed.toSet()).map { remoteReceivers.remove(it)!! }
        val added = listed.filterNot(remoteReceivers::containsKey).map { value ->
            val track: MediaStreamTrack = if (value.kind == "video") VideoTrack(value.track) else AudioTrack(value.track)
            val receiver = RtpReceiver("receiver-${++receiverCount}", track)
            remoteReceivers[value] = receiver
            receiver to value.streams.map { id -> MediaStream(id).apply { (track as? AudioTrack)?.let(audioTracks::add) } }.toTypedArray()
        }
        StandInThread.post {
            observer.onSetSuccess()
            this.observer.onSignalingChange(next)
            removed.forEach(this.observer::onRemoveTrack)
            added.forEach { (receiver, streams) -> this.observer.onAddTrack(receiver, streams) }
        }
        afterChange()
    }

    @Synchronized fun addIceCandidate(candidate: IceCandidate): Boolean {
        if (remote == null || closed) return false
        remoteCandidates += 1
        afterChange()
        return true
    }

    /**
     * This stub ignores all three values and always returns true; the real call applies the
     * bitrate limits to the connection.
     */
    fun setBitrate(min: Int?, current: Int?, max: Int?): Boolean = true

    // Levels of a device that hears a voice at half scale: the microphone while it is enabled, and
    // each remote audio track while it is enabled here.
    @Synchronized fun getStats(callback: RTCStatsCollectorCallback) {
        // The audio levels come only from whether a track is enabled, and never from measured
        // sound.
        val stats = linkedMapOf<String, RTCStats>()
        senders.mapNotNull { it.track() as? AudioTrack }.forEach { track ->
            stats["source-${track.id()}"] = RTCStats("media-source", mapOf("kind" to "audio", "audioLevel" to if (track.enabled()) 0.5 else 0.0))
        }
        remoteReceivers.values.forEach { receiver ->
            val track = receiver.track() as? AudioTrack ?: return@forEach
            stats["inbound-${receiver.id()}"] = RTCStats("inbound-rtp", mapOf("kind" to "audio", "trackIdentifier" to track.id(), "audioLevel" to if (track.enabled()) 0.5 else 0.0))
        }
        val report = RTCStatsReport(stats)
        StandInThread.post { callback.onStatsDelivered(report) }
    }

    @Synchronized fun close() {
        if (closed) return
        closed = true
        state = SignalingState.CLOSED
        ice = IceConnectionState.CLOSED
        StandInThread.post {
            observer.onSignalingChange(SignalingState.CLOSED)
            observer.onIceConnectionChange(IceConnectionState.CLOSED)
        }
    }

    /**
     * This stub does nothing here; the real dispose frees the native peer connection.
     */
    fun dispose() = Unit

    private fun negotiationNeeded() {
        if (closed) return
        if (state != SignalingState.STABLE) { negotiationPending = true; return }
        negotiationPending = false
        StandInThread.post { observer.onRenegotiationNeeded() }
    }

    // Connects once both descriptions and a remote candidate are there; a pending negotiation
    // runs when the state is stable again.
    private fun afterChange() {
        if (closed) return
        if (ice != IceConnectionState.CONNECTED && local != null && remote != null && remoteCandidates > 0) {
            ice = IceConnectionState.CONNECTED
            StandInThread.post {
                observer.onIceConnectionChange(IceConnectionState.CHECKING)
                observer.onIceConnectionChange(IceConnectionState.CONNECTED)
            }
        } else if (ice == IceConnectionState.CONNECTED && remoteCandidates == 0) ice = IceConnectionState.CHECKING
        if (state == SignalingState.STABLE && negotiationPending) negotiationNeeded()
    }

    private fun describe() = buildString {
        append("v=0\no=stand-in ${System.identityHashCode(this@PeerConnection)}\na=ice-ufrag:$ufrag\n")
        senders.forEach { sender ->
            val track = sender.track() ?: return@forEach
            append("a=track:${track.kind()} ${track.id()} ${sender.streamIds.joinToString(",")}\n")
        }
    }

    private fun ufragOf(text: String) = text.lines().firstOrNull { it.startsWith("a=ice-ufrag:") }

    private companion object {
        fun newUfrag() = UUID.randomUUID().toString().take(8)
    }
}
