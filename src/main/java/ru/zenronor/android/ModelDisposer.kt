/*
 * Closes the GIFSearchModel when the disposable effect that returned this object is disposed.
 */
package ru.zenronor.android

import androidx.compose.runtime.DisposableEffectResult

class ModelDisposer(
    private val model: GIFSearchModel,
) : DisposableEffectResult {
    override fun dispose() {
        model.close()
    }
}
