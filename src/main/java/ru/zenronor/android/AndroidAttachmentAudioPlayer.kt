/*
 * Wraps one MediaPlayer for attachment playback: prepare sets the file, wires the ready, end and
 * error callbacks and prepares asynchronously. The other calls act on that same player, and
 * release clears the callbacks before freeing it.
 */
package ru.zenronor.android

import android.media.MediaPlayer

import java.io.File

class AndroidAttachmentAudioPlayer : AttachmentAudioPlayer {
    private val player = MediaPlayer()

    override fun prepare(
        file: File,
        onReady: () -> Unit,
        onEnded: () -> Unit,
        onError: () -> Unit,
    ) {
        player.setDataSource(file.absolutePath)
        player.setOnPreparedListener { onReady() }
        player.setOnCompletionListener { onEnded() }
        player.setOnErrorListener { _, _, _ ->
            onError()
            // Returning true marks the error as handled, so MediaPlayer does not also fire the
            // completion callback.
            true
        }
        player.prepareAsync()
    }

    override val duration: Int get() = player.duration

    override val position: Int get() = player.currentPosition

    override fun seek(millis: Int) = player.seekTo(millis)

    override fun start() = player.start()

    override fun pause() = player.pause()

    override fun release() {
        player.setOnPreparedListener(null)
        player.setOnCompletionListener(null)
        player.setOnErrorListener(null)
        player.release()
    }
}
