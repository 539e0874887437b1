/*
 * Stand-in for org.webrtc.audio (see org/webrtc/PeerConnection.kt): the audio device module the
 * app builds. The stand-in device records and plays nothing; the levels it reports come from
 * PeerConnection.getStats.
 */
package org.webrtc.audio

import android.content.Context

class JavaAudioDeviceModule private constructor() {
    class Builder internal constructor() {
        fun setUseHardwareAcousticEchoCanceler(value: Boolean) = this
        fun setUseHardwareNoiseSuppressor(value: Boolean) = this
        fun createAudioDeviceModule() = JavaAudioDeviceModule()
    }

    companion object { @JvmStatic fun builder(context: Context) = Builder() }
}
