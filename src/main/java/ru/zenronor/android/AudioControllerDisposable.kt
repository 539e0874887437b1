/*
 * Closes the audio controller when its Compose effect is disposed.
 */
package ru.zenronor.android

import androidx.compose.runtime.DisposableEffectResult

internal class AudioControllerDisposable(private val controller: AttachmentAudioController) : DisposableEffectResult {
    override fun dispose() = controller.close()
}
