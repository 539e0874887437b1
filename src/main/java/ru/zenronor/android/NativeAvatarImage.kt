/*
 * Draws a circular user avatar: a bitmap loaded through AvatarBitmapCache for the session's
 * identity, or the user's initial until one is available. State and loading effect share one
 * identity-and-avatar key, so changing either clears the picture and restarts the load.
 */
package ru.zenronor.android

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.util.Locale

@Composable
fun UserAvatar(user: User, session: Session?, size: Dp = 46.dp, modifier: Modifier = Modifier) {
    // Recomputed only when the server, user id or token changes, so recompositions reuse the same
    // identity.
    val identity = remember(session?.server, session?.user?.id, session?.token) { ProfileIdentity.from(session) }
    val identityKey = identity?.key.orEmpty()
    // A new identity or avatar yields a fresh null state, shown as the initial until the effect
    // fills it.
    val image = remember(identityKey + "/" + user.avatar) { mutableStateOf<Bitmap?>(null) }
    LaunchedEffect(identityKey + "/" + user.avatar) {
        if (identity != null && validOpaqueAvatar(user.avatar)) {
            image.value = AvatarBitmapCache.image(identity, user.avatar)
        }
    }
    Box(modifier.size(size).clip(CircleShape).background(MaterialTheme.colorScheme.surfaceVariant), contentAlignment = Alignment.Center) {
        val bitmap = image.value
        if (bitmap != null) {
            Image(
                bitmap.asImageBitmap(),
                null,
                Modifier.size(size),
                contentScale = ContentScale.Crop
            )
        } else {
            // Shown whenever no bitmap is set, such as a null identity or an avatar the check
            // rejects; "anna" gives "A".
            Text(
                user.name.take(1).uppercase(Locale.ROOT),
                style = MaterialTheme.typography.titleMedium
            )
        }
    }
}
