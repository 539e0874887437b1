/*
 * When disposed, closes the shared model first and then stops the native player.
 */
package ru.zenronor.android

import androidx.compose.runtime.DisposableEffectResult

private class PlayerDisposeEffect(
    private val model: WatchTogetherModel,
    private val player: NativeYouTubeController,
) : DisposableEffectResult {
    override fun dispose() {
        model.close()
        player.stop()
    }
}
