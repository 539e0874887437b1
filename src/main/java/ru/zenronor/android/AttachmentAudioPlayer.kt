/*
 * Wraps a player driven by callbacks from prepare; position, duration and seek default to zero or
 * no-op unless overridden.
 */
package ru.zenronor.android

import java.io.File
import java.io.IOException

/** Playback surface used by [AttachmentAudioController]. */
internal interface AttachmentAudioPlayer {
    val position: Int get() = 0
    val duration: Int get() = 0

    @Throws(IOException::class)
    fun prepare(
        file: File,
        onReady: () -> Unit,
        onEnded: () -> Unit,
        onError: () -> Unit,
    )

    fun start()

    fun seek(millis: Int) {}

    fun pause()

    fun release()
}
