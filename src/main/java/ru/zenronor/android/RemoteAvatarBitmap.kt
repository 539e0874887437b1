/*
 * Fetches avatar bytes using the session's server and token and decodes them; any thrown failure
 * yields null.
 */
package ru.zenronor.android

import android.graphics.Bitmap
import android.graphics.BitmapFactory

private suspend fun remoteAvatarBitmap(session: Session, path: String?): Bitmap? = runCatching {
    val bytes = APIClient(session.server, session.token).image(path)
    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
}.getOrNull()
