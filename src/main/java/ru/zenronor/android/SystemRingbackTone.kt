/*
 * Plays a ringback tone on the voice-call stream at volume 75; start returns whether the tone
 * began.
 */
package ru.zenronor.android

import android.media.AudioManager
import android.media.ToneGenerator

internal class SystemRingbackTone : RingbackTone {
    private val generator = ToneGenerator(AudioManager.STREAM_VOICE_CALL, 75)

    override fun start(): Boolean = generator.startTone(ToneGenerator.TONE_SUP_RINGTONE)

    override fun release() {
        // A stopTone failure is ignored, so the generator is still released.
        runCatching { generator.stopTone() }
        generator.release()
    }
}
