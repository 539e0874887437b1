/*
 * Builds a downscaled Bitmap thumbnail from a GIF's preview bytes, holding a semaphore permit so
 * only a limited number of decodes run at once.
 */
package ru.zenronor.android

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import kotlinx.coroutines.sync.withPermit

// Превью GIF уменьшается до 256 px по большей стороне; при любой ошибке — null.
suspend fun NativeGIFAPI.gifThumbnail(item: NativeGIF): Bitmap? {
    gifPreviewSlots.withPermit {
        return runCatching {
            val imageBytes = preview(item)

            // Сначала читаем только размеры
            val check = BitmapFactory.Options().apply {
                inJustDecodeBounds = true
            }
            BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size, check)
            // An unreadable header leaves the sizes at zero or below, so require throws, and
            // runCatching turns that into null.
            require(check.outWidth in 1..4096 && check.outHeight in 1..4096)

            // Уменьшаем степенью двойки, пока сторона больше 256 px
            val sizing = BitmapFactory.Options().apply {
                inSampleSize = 1
                // Integer division decides when to stop: for 1000×600 the loop tries 1, 2 and 4,
                // and stops at 4 because 1000/4 = 250.
                while (check.outWidth / inSampleSize > 256 ||
                    check.outHeight / inSampleSize > 256
                ) inSampleSize *= 2
            }
            // The full decode can still return null, which is passed back as is.
            BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size, sizing)
        }.getOrNull()
    }
}
