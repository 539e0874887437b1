/*
 * Fetches avatar bytes using the session's server and token and decodes them; any thrown failure
 * yields null. AvatarBitmapCache keeps the decoded bitmaps per identity and avatar, so a list of
 * rows fetches each avatar once.
 */
package ru.zenronor.android

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache

private suspend fun remoteAvatarBitmap(identity: ProfileIdentity, path: String): Bitmap? = runCatching {
    val bytes = APIClient(identity.server, identity.token).image(path)
    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
}.getOrNull()

object AvatarBitmapCache {
    private val bitmaps = LruCache<String, Bitmap>(64)

    // A failed fetch is not cached, so the next composition of that avatar tries again.
    suspend fun image(identity: ProfileIdentity, avatar: String): Bitmap? {
        val key = identity.key + "/" + avatar
        bitmaps.get(key)?.let { return it }
        return remoteAvatarBitmap(identity, "/api/avatars/$avatar")?.also { bitmaps.put(key, it) }
    }
}
