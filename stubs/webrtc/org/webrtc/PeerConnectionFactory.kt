/*
 * Stand-in for org.webrtc (see PeerConnection.kt): the factory, tracks, sources and codec lists the
 * app calls. Tracks only keep their id and enabled flag; video tracks pass frames to their sinks
 * (the stand-in camera sends none).
 */
package org.webrtc

import android.content.Context
import org.webrtc.audio.JavaAudioDeviceModule

open class MediaStreamTrack internal constructor(private val id: String, private val kind: String) {
    enum class MediaType { MEDIA_TYPE_AUDIO, MEDIA_TYPE_VIDEO }
    @Volatile private var enabled = true
    internal val kindType get() = if (kind == "video") MediaType.MEDIA_TYPE_VIDEO else MediaType.MEDIA_TYPE_AUDIO
    fun id(): String = id
    fun kind(): String = kind
    fun enabled(): Boolean = enabled
    /**
     * Always returns true and only stores the flag, whereas the library's track passes the flag to
     * the native track and returns that result.
     */
    fun setEnabled(value: Boolean): Boolean { enabled = value; return true }
    open fun dispose() = Unit
}

class AudioTrack internal constructor(id: String) : MediaStreamTrack(id, "audio")

class VideoTrack internal constructor(id: String) : MediaStreamTrack(id, "video") {
    private val sinks = java.util.concurrent.CopyOnWriteArraySet<VideoSink>()
    fun addSink(sink: VideoSink) { sinks += sink }
    fun removeSink(sink: VideoSink) { sinks -= sink }
}

class VideoFrame internal constructor(val rotatedWidth: Int, val rotatedHeight: Int)

fun interface VideoSink {
    fun onFrame(frame: VideoFrame)
}

class AudioSource internal constructor()

interface CapturerObserver

class VideoSource internal constructor() {
    val capturerObserver: CapturerObserver = object : CapturerObserver {}
    fun adaptOutputFormat(width: Int, height: Int, fps: Int) = Unit
    fun dispose() = Unit
}

class VideoCodecInfo internal constructor(@JvmField val name: String)

class HardwareVideoEncoderFactory(context: EglBase.Context?, enableIntelVp8Encoder: Boolean, enableH264HighProfile: Boolean) {
    // The stand-in device has no hardware codecs.
    val supportedCodecs: Array<VideoCodecInfo> = emptyArray()
}

class DefaultVideoEncoderFactory(context: EglBase.Context?, enableIntelVp8Encoder: Boolean, enableH264HighProfile: Boolean)

class DefaultVideoDecoderFactory(context: EglBase.Context?)

object Logging {
    enum class Severity { LS_ERROR }
    @JvmStatic fun enableLogToDebugOutput(severity: Severity) = Unit
}

class PeerConnectionFactory private constructor() {
    class InitializationOptions private constructor() {
        class Builder internal constructor() {
            fun setEnableInternalTracer(enable: Boolean) = this
            fun createInitializationOptions() = InitializationOptions()
        }
        companion object { @JvmStatic fun builder(context: Context) = Builder() }
    }

    class Builder internal constructor() {
        fun setAudioDeviceModule(module: JavaAudioDeviceModule) = this
        fun setVideoEncoderFactory(factory: DefaultVideoEncoderFactory) = this
        fun setVideoDecoderFactory(factory: DefaultVideoDecoderFactory) = this
        fun createPeerConnectionFactory() = PeerConnectionFactory()
    }

    fun createAudioSource(constraints: MediaConstraints) = AudioSource()
    fun createAudioTrack(id: String, source: AudioSource) = AudioTrack(id)
    fun createVideoSource(isScreencast: Boolean) = VideoSource()
    fun createVideoTrack(id: String, source: VideoSource?) = VideoTrack(id)
    /**
     * Ignores the configuration and never returns null, while the library's factory returns null
     * when the native peer connection cannot be created.
     */
    fun createPeerConnection(configuration: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer): PeerConnection? = PeerConnection(observer)
    /**
     * Returns a fixed codec list, whereas the library reports what the device's encoders support.
     */
    fun getRtpSenderCapabilities(type: MediaStreamTrack.MediaType) = RtpCapabilities(
        if (type == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO) listOf(
            RtpCapabilities.CodecCapability("VP8", emptyMap()),
            RtpCapabilities.CodecCapability("H264", mapOf("profile-level-id" to "42e01f")),
        ) else listOf(RtpCapabilities.CodecCapability("opus", emptyMap()))
    )

    companion object {
        @JvmStatic fun initialize(options: InitializationOptions) = Unit
        @JvmStatic fun builder() = Builder()
    }
}
