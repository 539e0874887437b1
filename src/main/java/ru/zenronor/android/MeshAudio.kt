/*
 * Runs a full-mesh WebRTC call: one PeerConnection per remote member carries this device's
 * microphone track and, when the camera is on, a camera track. Every state change runs as a
 * suspend lambda queued on an unlimited channel and drained one at a time by a coroutine on a
 * single-thread executor, so peers, flags and camera objects are only touched there. WebRTC
 * observer callbacks re-enter through the same queue. Offers, answers, ICE candidates and media
 * state leave through the signal callback as JSON and come back through receive. A generation
 * counter and session number let work queued for an earlier call be dropped.
 */
package ru.zenronor.android

import android.content.Context
import android.util.Log
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import org.json.JSONObject
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraEnumerationAndroid
import org.webrtc.CameraVideoCapturer
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.HardwareVideoEncoderFactory
import org.webrtc.IceCandidate
import org.webrtc.Logging
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RTCStatsReport
import org.webrtc.RtpParameters
import org.webrtc.RtpReceiver
import org.webrtc.RtpSender
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSource
import org.webrtc.VideoTrack
import org.webrtc.audio.JavaAudioDeviceModule
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors

/**
 * Reports through callbacks tagged with a session number: signal sends a JSON payload to a peer
 * ID, failure carries a user-facing message, connection reports ICE up or down, video passes a
 * track or null with a flag that is false for the camera slot, camera reports on/off and
 * front-facing, and levels passes audio levels keyed by user ID.
 */
internal class MeshAudio(context: Context, internal val signal: (Int, String, JsonObject) -> Unit, internal val failure: (Int, String) -> Unit, internal val connection: (Int, String, Boolean) -> Unit, internal val video: (Int, String, VideoTrack?, Boolean) -> Unit = { _, _, _, _ -> }, internal val camera: (Int, Boolean, Boolean) -> Unit = { _, _, _ -> }, private val levels: (Int, Map<String, Double>) -> Unit = { _, _ -> }) {
    // generation and session are copied at creation so current() can reject stale peers.
    // makingOffer and ignoreOffer drive offer-collision handling in receive. restarts counts ICE
    // restarts since the last successful connect. videoReceivers maps a receiver ID to true when
    // it carries a screen stream. candidates holds ICE candidates gathered or received before a
    // remote description exists.
    class Peer(val id: String, val connection: PeerConnection, val generation: Int, val session: Int) { var makingOffer = false; var ignoreOffer = false; var restarts = 0; var videoSender: RtpSender? = null; val videoReceivers = mutableMapOf<String, Boolean>(); var cameraVideo: VideoTrack? = null; var screenStream = ""; var voiceStream = ""; val voiceTracks = mutableSetOf<String>(); val candidates = mutableListOf<IceCandidate>() }
    // The SupervisorJob keeps one failing child, such as the meter, from cancelling the operation
    // loop. The channel is UNLIMITED, so trySend in enqueue does not drop work while the channel
    // is open.
    private val appContext = context.applicationContext; private val device: JavaAudioDeviceModule; private val factory: PeerConnectionFactory; private val source: AudioSource; private val audio: AudioTrack; private val executor = Executors.newSingleThreadExecutor(); private val scope = CoroutineScope(SupervisorJob() + executor.asCoroutineDispatcher()); private val operations = Channel<suspend () -> Unit>(Channel.UNLIMITED)
    private var hasHardwareH264 = false
    private var hasHardwareVP8 = false
    private var muted = false; internal var deafened = false; private var meter: Job? = null
    private var lastQualitySnapshot = 0L
    // Incremented on the caller's thread by prepare and close before their work is queued, and
    // read on the executor thread by current(). Peers from the old generation therefore stop
    // counting as current even before the queued reset runs.
    @Volatile private var generation = 0
    internal var session = 0
    internal var userID = ""
    // Replaced by prepare. makePeer uses whatever value is set when it runs.
    private var config = PeerConnection.RTCConfiguration(emptyList())
    // Random per instance. The camera track is published under "android-camera-" plus this ID.
    private val stream = "android-voice-${UUID.randomUUID()}"
    // Keyed by remote user ID. Insertion order is kept, so loops over peers visit them in join
    // order.
    internal val peers = linkedMapOf<String, Peer>()
    internal var enabled = false
    internal var cameraWanted = false
    internal var front = true
    internal var foreground = true
    internal var cameraSource: VideoSource? = null; internal var cameraTrack: VideoTrack? = null; internal var capturer: CameraVideoCapturer? = null; private var texture: SurfaceTextureHelper? = null; internal var cameraName = ""
    // The factory needs PeerConnectionFactory.initialize to have run first. The separate
    // HardwareVideoEncoderFactory is only probed for its codec list, which createSDP uses when
    // ordering codecs. The microphone track starts disabled and is only switched on by prepare.
    init {
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(context.applicationContext).setEnableInternalTracer(false).createInitializationOptions())
        Logging.enableLogToDebugOutput(Logging.Severity.LS_ERROR)
        device = JavaAudioDeviceModule.builder(context.applicationContext).setUseHardwareAcousticEchoCanceler(true).setUseHardwareNoiseSuppressor(true).createAudioDeviceModule()
        val encoderFactory = HardwareVideoEncoderFactory(NativeVideoContext.egl.eglBaseContext, true, true)
        val supportedCodecs = encoderFactory.supportedCodecs
        hasHardwareH264 = supportedCodecs.any { it.name.equals("H264", ignoreCase = true) }
        hasHardwareVP8 = supportedCodecs.any { it.name.equals("VP8", ignoreCase = true) }
        factory = PeerConnectionFactory.builder().setAudioDeviceModule(device).setVideoEncoderFactory(DefaultVideoEncoderFactory(NativeVideoContext.egl.eglBaseContext, true, true)).setVideoDecoderFactory(DefaultVideoDecoderFactory(NativeVideoContext.egl.eglBaseContext)).createPeerConnectionFactory()
        val constraints = MediaConstraints().apply { optional += MediaConstraints.KeyValuePair("googEchoCancellation", "true"); optional += MediaConstraints.KeyValuePair("googNoiseSuppression", "true") }
        source = factory.createAudioSource(constraints)
        audio = factory.createAudioTrack("android-microphone", source).apply { setEnabled(false) }
        // All operations run one after another on the single executor thread.
        scope.launch { for (operation in operations) try { operation() } catch (error: CancellationException) { throw error } catch (ignored: Exception) { failure(session, "Не удалось согласовать аудиосоединение") } }
    }

    internal fun enqueue(action: suspend () -> Unit) { operations.trySend(action) }

    // Starts a call. Existing peers are closed, flags are reset, the microphone and level meter
    // start, and the ICE configuration is rebuilt. Each server's urls may be a JSON array or a
    // single string, and any other shape gives an empty list. No peers are created here; members
    // must follow.
    fun prepare(id: String, ice: IceConfig, sessionID: Int) { generation += 1; enqueue {
        peers.values.forEach { it.connection.close(); it.connection.dispose() }; peers.clear(); userID = id; session = sessionID; enabled = true; muted = false; deafened = false; audio.setEnabled(true); startMeter()
        config = PeerConnection.RTCConfiguration(ice.iceServers.map { server -> val urls = when (val value = server.urls) { is JsonArray -> value.map { it.jsonPrimitive.content }; is JsonPrimitive -> listOf(value.content); else -> emptyList() }; PeerConnection.IceServer.builder(urls).setUsername(server.username).setPassword(server.credential).createIceServer() }).apply { sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN; continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY }
    } }
    // Syncs peers with the member set minus this user. For example, with peers {a, b} and ids {me,
    // b, c}, a is closed and both of its video slots are cleared, b is kept and c is created.
    // Nothing happens before prepare has enabled the call.
    fun members(ids: Set<String>) { enqueue { if (!enabled) return@enqueue; val wanted = ids - userID; (peers.keys - wanted).forEach { peers.remove(it)?.let { peer -> peer.connection.close(); peer.connection.dispose() }; video(session, it, null, false); video(session, it, null, true) }; wanted.filterNot(peers::containsKey).forEach(::makePeer) } }
    // Only recreates a peer that already exists, so an unknown ID is ignored.
    fun resetPeer(id: String) { enqueue { if (peers.containsKey(id)) { peers.remove(id)?.let { it.connection.close(); it.connection.dispose() }; makePeer(id) } } }
    fun recover() { enqueue { if (enabled) peers.values.forEach { restart(it) } } }
    // A peer counts only while the call is enabled, it belongs to the latest generation, and it is
    // still the exact object stored under its ID, not a replacement made by resetPeer.
    internal fun current(peer: Peer) = enabled && peer.generation == generation && peers[peer.id] === peer
    // The post-increment compares the old count, so calls with restarts 0, 1 and 2 restart ICE.
    // The fourth call reports failure, and so does every later one until a CONNECTED or COMPLETED
    // event resets the counter.
    internal fun restart(peer: Peer) { if (!current(peer)) return; if (peer.restarts++ < 3) peer.connection.restartIce() else failure(peer.session, "Не удалось восстановить аудио. Перезвоните после проверки сети.") }
    // Observer callbacks arrive on WebRTC threads and are queued back onto the executor. They
    // reach the connection through holder, which is only filled after createPeerConnection
    // returns, so a callback that runs earlier sees null and does nothing.
    private fun makePeer(id: String) { val holder = Ref.ObjectRef<PeerConnection?>(); val observer = object : PeerConnection.Observer {
        override fun onSignalingChange(state: PeerConnection.SignalingState) = Unit
        // Connected and completed clear the restart count and report up. Disconnected, failed and
        // closed report down, and only disconnected and failed also attempt an ICE restart.
        override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) = enqueue { peers[id]?.let { peer -> if (!current(peer)) return@enqueue; when (state) { PeerConnection.IceConnectionState.CONNECTED, PeerConnection.IceConnectionState.COMPLETED -> { peer.restarts = 0; connection(peer.session, peer.id, true) }; PeerConnection.IceConnectionState.DISCONNECTED, PeerConnection.IceConnectionState.FAILED, PeerConnection.IceConnectionState.CLOSED -> connection(peer.session, peer.id, false); else -> Unit }; if (state == PeerConnection.IceConnectionState.FAILED || state == PeerConnection.IceConnectionState.DISCONNECTED) restart(peer) } }
        override fun onIceConnectionReceivingChange(receiving: Boolean) = Unit
        override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) = Unit
        // Local candidates are signalled at once; the other side holds them until it has a remote
        // description (receive), so peer.candidates only holds remote ones.
        override fun onIceCandidate(candidate: IceCandidate) = enqueue { OnIceCandidateAction(this@MeshAudio, id, candidate, holder).invoke() }
        override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) = Unit
        // Runs directly on the WebRTC thread, not through the queue, and reads deafened as it is
        // at that moment.
        override fun onAddStream(stream: MediaStream) { stream.audioTracks.forEach { it.setEnabled(!deafened) } }
        override fun onRemoveStream(stream: MediaStream) = Unit
        // Data channels are not used, so any channel opened by the remote side is closed.
        override fun onDataChannel(dataChannel: DataChannel) = dataChannel.close()
        // makingOffer stays true while the offer is created, applied and sent, so an incoming
        // offer in that window counts as a collision in receive.
        override fun onRenegotiationNeeded() = enqueue { OnRenegotiationNeededAction(this@MeshAudio, id, holder).invoke() }
        // Remote tracks: audio follows deafened and its track id marks voice for the meter; video
        // is reported as camera or screen and remembered per receiver for onRemoveTrack.
        override fun onAddTrack(receiver: RtpReceiver, streams: Array<out MediaStream>) = enqueue { OnAddTrackAction(this@MeshAudio, id, receiver, streams, holder).invoke() }
        override fun onRemoveTrack(receiver: RtpReceiver) = enqueue { OnRemoveTrackAction(this@MeshAudio, id, receiver, holder).invoke() }
    }; holder.element = factory.createPeerConnection(config, observer) ?: return; peers[id] = Peer(id, holder.element!!, generation, session); holder.element!!.addTrack(audio, listOf(stream)); cameraTrack?.let { video -> peers[id]?.videoSender = holder.element!!.addTrack(video, listOf("android-camera-$stream")); peers[id]?.let { configureCameraQuality(it) } } }

    // Reorders video codec preferences on every video transceiver before the SDP is created. For
    // example, with hardware H264 and no hardware VP8, H264 entries at level 4.0 or higher come
    // first, then the other H264 entries, then VP8, then everything else. With hardware VP8, the
    // lower-level H264 entries fall into the last group.
    internal suspend fun createSDP(pc: PeerConnection, offer: Boolean): SessionDescription {
        val capabilities = factory.getRtpSenderCapabilities(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO).codecs
        // With no remote description yet, for example when creating a first offer, this is true.
        val remoteAllowsFullH264 = remoteAllowsFullCameraH264(pc.remoteDescription?.description)
        val canUseHardwareH264 = hasHardwareH264 && remoteAllowsFullH264
        val preferredH264 = capabilities.filter { canUseHardwareH264 && it.name.equals("H264", ignoreCase = true) && h264AllowsFullCameraQuality(it.parameters["profile-level-id"]) }
        val softwareH264Fallback = if (hasHardwareH264 && !hasHardwareVP8) capabilities.filter { it.name.equals("H264", ignoreCase = true) && it !in preferredH264 } else emptyList()
        val h264 = preferredH264 + softwareH264Fallback
        val preferredVP8 = capabilities.filter { it.name.equals("VP8", ignoreCase = true) }
        val preferred = h264 + preferredVP8 + capabilities.filter { it !in h264 && !it.name.equals("VP8", ignoreCase = true) }
        pc.transceivers.filter { it.mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO }.forEach { it.setCodecPreferences(preferred) }
        // Suspends until the observer reports creation. The set callbacks are ignored because this
        // observer is only used for create.
        return suspendCancellableCoroutine { continuation -> val observer = CreateSdpObserver(continuation); if (offer) pc.createOffer(observer, MediaConstraints()) else pc.createAnswer(observer, MediaConstraints()) }
    }

    // Suspends until the description is applied. A set failure resumes with an exception, which
    // the operation loop turns into a failure callback.
    internal suspend fun setSDP(pc: PeerConnection, description: SessionDescription, local: Boolean) = suspendCancellableCoroutine<Unit> { continuation -> val observer = SetSdpObserver(continuation); if (local) pc.setLocalDescription(observer, description) else pc.setRemoteDescription(observer, description) }

    // Camera encoding limits are reapplied before sending because negotiation can reset sender
    // parameters. The message also carries this side's voice stream ID, an empty screen stream and
    // whether the camera is live, which needs both cameraWanted and foreground.
    internal fun sendSDP(peer: Peer, description: SessionDescription) { configureCameraQuality(peer); if (current(peer)) signal(peer.session, peer.id, obj("description" to obj("type" to description.type.canonicalForm(), "sdp" to description.description), "streams" to obj("voice" to stream, "screen" to ""), "mediaState" to obj("camera" to (cameraWanted && foreground)))) }

    // True when no remote SDP is known yet, or when some remote H264 payload offers a high enough level.
    private fun remoteAllowsFullCameraH264(sdp: String?): Boolean {
        // The SDP is lowercased so "H264" and hex digits match in any case. A null SDP gives true.
        val lines = sdp?.lowercase()?.lines() ?: return true
        // Collects H264 payload types. For example, "a=rtpmap:102 h264/90000" yields "102".
        val h264Payloads = lines.mapNotNull { line ->
            if (line.startsWith("a=rtpmap:") && " h264/90000" in line) line.removePrefix("a=rtpmap:").substringBefore(' ') else null
        }
        // A remote SDP that offers no H264 at all rules out full quality.
        if (h264Payloads.isEmpty()) return false
        // For "a=fmtp:102 packetization-mode=1;profile-level-id=42e028", profile becomes "42e028".
        // If the fmtp line lacks profile-level-id, the result is an empty string, which fails the
        // length check.
        return h264Payloads.any { payload ->
            val profile = lines.firstOrNull { it.startsWith("a=fmtp:$payload ") }
                ?.substringAfter("profile-level-id=", "")
                ?.takeWhile { it.isDigit() || it in 'a'..'f' }
            profile != null && h264AllowsFullCameraQuality(profile)
        }
    }

    // The last byte of profile-level-id is the H264 level; 0x28 is level 4.0.
    private fun h264AllowsFullCameraQuality(profileLevel: String?): Boolean {
        // Only a six-hex-digit value is accepted. For example, "42e01f" gives level 0x1f = 31 and
        // is rejected, while "42e028" gives 40 and is accepted.
        val profile = profileLevel?.takeIf { it.length == 6 } ?: return false
        val level = profile.takeLast(2).toIntOrNull(16) ?: return false
        return level >= 0x28
    }

    // Does nothing until the peer has a camera sender. Each encoding gets 150 kbps to 20 Mbps at
    // up to 30 fps with no downscaling. The connection-wide bitrate is then set to start at 16
    // Mbps with a 20 Mbps cap and no minimum.
    private fun configureCameraQuality(peer: Peer) { val sender = peer.videoSender ?: return; val parameters = sender.parameters; parameters.degradationPreference = RtpParameters.DegradationPreference.BALANCED; parameters.encodings.forEach { encoding -> encoding.maxBitrateBps = 20_000_000; encoding.minBitrateBps = 150_000; encoding.maxFramerate = 30; encoding.scaleResolutionDownBy = 1.0 }; sender.setParameters(parameters); peer.connection.setBitrate(null, 16_000_000, 20_000_000) }

    // Ignores messages from unknown or stale peers. Stream IDs and camera state are applied first,
    // then the payload is handled as either a candidate or a description.
    fun receive(from: String, payload: JsonObject) { enqueue { if (!enabled) return@enqueue; val peer = peers[from]?.takeIf(::current) ?: return@enqueue; val pc = peer.connection
        (payload["streams"] as? JsonObject)?.let { streams -> streams["screen"]?.jsonPrimitive?.contentOrNull?.let { peer.screenStream = it }; streams["voice"]?.jsonPrimitive?.contentOrNull?.let { peer.voiceStream = it } }
        (payload["mediaState"] as? JsonObject)?.get("camera")?.jsonPrimitive?.booleanOrNull?.let { enabled -> video(peer.session, from, if (enabled) peer.cameraVideo else null, false) }
        val description = payload["description"] as? JsonObject
        if (description == null) {
            // While an incoming offer is being ignored, its candidates are dropped too.
            if (!peer.ignoreOffer) {
                val candidateObject = payload["candidate"] as? JsonObject ?: return@enqueue
                // A missing sdpMLineIndex defaults to 0. A missing candidate string throws, and
                // the operation loop reports that as a failure.
                val candidate = IceCandidate(candidateObject["sdpMid"]?.jsonPrimitive?.contentOrNull, candidateObject["sdpMLineIndex"]?.jsonPrimitive?.intOrNull ?: 0, candidateObject["candidate"]!!.jsonPrimitive.content)
                // At most 256 candidates are held before a remote description exists. Any beyond
                // that are dropped.
                if (pc.remoteDescription != null) pc.addIceCandidate(candidate) else if (peer.candidates.size < 256) peer.candidates += candidate
            }
            return@enqueue
        }
        val type = description["type"]?.jsonPrimitive?.content ?: return@enqueue
        if (type !in listOf("offer", "answer")) return@enqueue
        val offer = type == "offer"
        // A collision is an offer that arrives while this side is making its own offer or is not
        // in the stable state.
        val collision = offer && (peer.makingOffer || pc.signalingState() != PeerConnection.SignalingState.STABLE)
        // On an offer collision the side with the smaller ID ignores the incoming offer.
        peer.ignoreOffer = collision && userID < from
        if (peer.ignoreOffer) return@enqueue
        // This side yields on a collision, so its pending local offer is rolled back before the
        // remote offer is applied.
        if (collision) setSDP(pc, SessionDescription(SessionDescription.Type.ROLLBACK, ""), true)
        setSDP(pc, SessionDescription(if (offer) SessionDescription.Type.OFFER else SessionDescription.Type.ANSWER, description["sdp"]!!.jsonPrimitive.content), false)
        configureCameraQuality(peer)
        // Held candidates can only be added once a remote description is set. The list is copied,
        // then cleared.
        peer.candidates.toList().forEach(pc::addIceCandidate); peer.candidates.clear()
        if (!offer) return@enqueue
        val answer = createSDP(pc, false)
        // The peer may have been replaced or the call closed while the answer was being created.
        if (!current(peer)) return@enqueue
        setSDP(pc, answer, true)
        sendSDP(peer, answer)
    } }

    // If starting the camera throws, the wish is cleared, the track is disabled, and the
    // camera-off state and a failure are reported.
    fun camera(value: Boolean) { enqueue { cameraWanted = value; try { applyCamera() } catch (ignored: Exception) { cameraWanted = false; cameraTrack?.setEnabled(false); camera(session, false, front); failure(session, "Не удалось включить камеру") } } }
    // The camera is live only when wanted, in the foreground and in an active call. Otherwise
    // capture stops but the capturer stays allocated for reuse, and the local camera slot is
    // cleared.
    private fun applyCamera() { val active = cameraWanted && foreground && enabled; if (!active) { cameraTrack?.setEnabled(false); capturer?.stopCapture(); video(session, userID, null, false); camera(session, false, front) } else {
        // The capturer, source, texture helper and track are built once, preferring a front-facing
        // device. The event handler reports errors with the session in which the camera started.
        // The new track is added to every existing peer, which triggers renegotiation; peers
        // created later get it in makePeer.
        if (capturer == null) { val enumerator = Camera2Enumerator(appContext); cameraName = enumerator.deviceNames.firstOrNull(enumerator::isFrontFacing) ?: enumerator.deviceNames.firstOrNull() ?: error("Камера недоступна"); front = enumerator.isFrontFacing(cameraName); val startedSession = session; capturer = enumerator.createCapturer(cameraName, object : CameraVideoCapturer.CameraEventsHandler { private fun report() = enqueue { CameraUnavailableReport(startedSession, this@MeshAudio).invoke() }; override fun onCameraError(error: String) = report(); override fun onCameraDisconnected() = report(); override fun onCameraFreezed(error: String) = report(); override fun onCameraOpening(cameraName: String) = Unit; override fun onFirstFrameAvailable() = Unit; override fun onCameraClosed() = Unit }) ?: error("Камера недоступна"); cameraSource = factory.createVideoSource(false); texture = SurfaceTextureHelper.create("ZenronorCamera", NativeVideoContext.egl.eglBaseContext); capturer!!.initialize(texture, appContext, cameraSource!!.capturerObserver); cameraTrack = factory.createVideoTrack("android-camera", cameraSource); peers.values.forEach { peer -> peer.videoSender = peer.connection.addTrack(cameraTrack, listOf("android-camera-$stream")); configureCameraQuality(peer) } }
        // Capture format framerates are in thousandths of a frame per second, so a format whose
        // max is 60000 starts at min(30, 60) = 30 fps.
        val format = cameraCaptureFormat(cameraName); cameraSource!!.adaptOutputFormat(format.width, format.height, 30); capturer!!.startCapture(format.width, format.height, minOf(30, format.framerate.max / 1000)); cameraTrack!!.setEnabled(true); video(session, userID, cameraTrack, false); camera(session, true, front) }
        // Both branches end by telling every peer the camera state, so remote sides show or hide
        // the camera tile.
        peers.values.forEach { peer -> signal(peer.session, peer.id, obj("mediaState" to obj("camera" to active))) } }

    internal fun cameraCaptureFormat(deviceName: String): CameraEnumerationAndroid.CaptureFormat {
        // Prefers formats whose range includes 30 fps and falls back to all formats if none do.
        // The pick is the one closest to 1920x1080 by summed width and height difference: 1280x720
        // scores 1000 and 1920x1088 scores 8.
        val formats = Camera2Enumerator(appContext).getSupportedFormats(deviceName).orEmpty()
        val thirtyFps = formats.filter { it.framerate.min <= 30_000 && it.framerate.max >= 30_000 }
        return (thirtyFps.ifEmpty { formats }).minByOrNull { format ->
            kotlin.math.abs(format.width - 1920) + kotlin.math.abs(format.height - 1080)
        } ?: error("Камера недоступна")
    }

    // Targets the first device whose facing differs from the current one. A finished switch is
    // queued and reported only while the session and the camera wish last (CameraSwitchCallback).
    fun switchCamera() { enqueue { val switchedSession = session; if (enabled && cameraWanted && foreground) { val enumerator = Camera2Enumerator(appContext); val target = enumerator.deviceNames.firstOrNull { enumerator.isFrontFacing(it) != front } ?: return@enqueue; capturer?.switchCamera(CameraSwitchCallback(this@MeshAudio, switchedSession, target), target) } } }
    // Levels are cleared on every change because the meter only samples in the foreground. The
    // camera is reapplied so it stops in the background and resumes on return; a camera that
    // cannot resume goes through CameraUnavailableReport, which drops an error on stopping.
    fun foreground(value: Boolean) { enqueue { foreground = value; levels(session, emptyMap()); if (cameraWanted) runCatching { applyCamera() }.onFailure { CameraUnavailableReport(session, this@MeshAudio).invoke() } } }
    // Polls audio levels of all peers every 350 ms while in the foreground; video stats logging stays off.
    private fun startMeter() { meter?.cancel(); meter = scope.launch { while (isActive && enabled) { if (foreground) { val meteredSession = session; val requests = peers.values.map { peer -> peer to CompletableDeferred<RTCStatsReport>().also { deferred -> peer.connection.getStats { report -> deferred.complete(report) } } }; val levelMap = mutableMapOf<String, Double>(); var debugVideo = false; requests.forEach { (peer, deferred) -> val report = withTimeoutOrNull(250) { deferred.await() } ?: return@forEach; if (!current(peer)) return@forEach; report.statsMap.values.forEach { stats -> val members = stats.members; if (debugVideo && (members["kind"] ?: members["mediaType"]) == "video" && stats.type in setOf("outbound-rtp", "inbound-rtp", "media-source")) { val payload = linkedMapOf<String, Any?>("direction" to stats.type, "hardwareH264" to hasHardwareH264, "hardwareVP8" to hasHardwareVP8); listOf("frameWidth", "frameHeight", "framesPerSecond", "framesEncoded", "framesDecoded", "framesSent", "framesReceived", "bytesSent", "bytesReceived", "qpSum", "totalEncodeTime", "qualityLimitationReason", "encoderImplementation", "powerEfficientEncoder", "width", "height", "frames").forEach { name -> members[name]?.takeIf { it is Number || it is String || it is Boolean }?.let { payload[name] = it } }; (members["codecId"] as? String)?.let { codecId -> report.statsMap[codecId]?.members?.get("mimeType")?.let { payload["codec"] = it } }; Log.d("ZenronorCamera", JSONObject(payload).toString()) }; if ((members["kind"] ?: members["mediaType"]) != "audio") return@forEach; val level = (members["audioLevel"] as? Number)?.toDouble()?.takeIf { it.isFinite() } ?: return@forEach; val id = when (stats.type) { "media-source" -> userID; "inbound-rtp" -> { val track = members["trackIdentifier"] as? String; if (track != null && peer.voiceTracks.isNotEmpty() && track !in peer.voiceTracks) return@forEach; peer.id }; else -> return@forEach }; levelMap[id] = maxOf(levelMap[id] ?: 0.0, level.coerceIn(0.0, 1.0)) } }; if (meteredSession == session && enabled) levels(session, levelMap) }
        // The pause comes after the stats waits, so a round can last up to 350 ms plus 250 ms for
        // each slow peer.
        delay(350) } } }
    // The microphone is live only during an active call and while not muted.
    fun mute(value: Boolean) { enqueue { muted = value; audio.setEnabled(enabled && !muted) } }
    // Mutes or unmutes every remote audio track on existing peers. Tracks arriving later follow
    // deafened in OnAddTrackAction.
    fun deafen(value: Boolean) { enqueue { deafened = value; peers.values.forEach { peer -> peer.connection.receivers.forEach { receiver -> (receiver.track() as? AudioTrack)?.setEnabled(!value) } } } }
    // The generation is bumped right away so callbacks already queued for the old peers fail
    // current().
    fun close() { generation += 1
        enqueue {
        // Capture is stopped before the capturer is disposed, and the texture helper, track and
        // source are released after it. A stopCapture error is swallowed so teardown still
        // finishes.
        enabled = false; meter?.cancel(); meter = null; cameraWanted = false; cameraTrack?.setEnabled(false); runCatching { capturer?.stopCapture() }; capturer?.dispose(); capturer = null; texture?.dispose(); texture = null; cameraTrack?.dispose(); cameraTrack = null; cameraSource?.dispose(); cameraSource = null; audio.setEnabled(false); peers.values.forEach { it.connection.close(); it.connection.dispose() }; peers.clear() } }
}
