/*
 * Ties a preview MediaPlayer to the composition: a new player instance releases the previous one,
 * and null releases nothing.
 */
package ru.zenronor.android

import android.media.MediaPlayer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect

@Composable
internal fun VoicePlayerDisposer(player: MediaPlayer?) {
    // Free the preview player once it leaves the composition
    DisposableEffect(player) {
        onDispose { player?.release() }
    }
}
