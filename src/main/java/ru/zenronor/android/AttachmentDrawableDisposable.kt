/*
 * Compose effect cleanup that stops an animated attachment drawable when its effect ends; below
 * API 28 it does nothing.
 */
package ru.zenronor.android

import android.graphics.drawable.AnimatedImageDrawable
import android.graphics.drawable.Drawable
import android.os.Build

import androidx.compose.runtime.DisposableEffectResult

private class AttachmentDrawableDisposable(
    private val owned: Drawable,
) : DisposableEffectResult {
    override fun dispose() {
        if (Build.VERSION.SDK_INT >= 28) (owned as? AnimatedImageDrawable)?.stop()
    }
}
