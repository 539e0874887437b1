/*
 * Builds a lazy-list item lambda that takes an index, reads that image from the given list and
 * draws it as a fixed-size tile. Tapping the corner button sends the same index back through
 * remove.
 */
package ru.zenronor.android

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

// Item content for the draft image row: a rounded preview tile with a remove button in the top-end corner.
@Composable
internal fun ChatImageDraftItem(
    items: List<Uri>,
    remove: (Int) -> Unit,
): @Composable LazyItemScope.(Int) -> Unit = itemScope@{ index ->
    val uri = items[index]
    // The clip comes before the background, so the fill and the preview drawn inside are both cut
    // to the rounded corners.
    Box(
        Modifier
            .size(94.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant),
        contentAlignment = Alignment.Center,
    ) {
        OutgoingAttachmentPreview(uri.toString(), true)
        // The index is taken when the item is drawn, so items must still match the list's indexes
        // when remove runs.
        IconButton(
            onClick = { remove(index) },
            modifier = Modifier.align(Alignment.TopEnd),
        ) {
            val icon: ImageVector = Icons.Rounded.Close
            // At 18dp the icon stays small inside the IconButton's larger touch area.
            Icon(icon, contentDescription = "Убрать\u0020фото", modifier = Modifier.size(18.dp))
        }
    }
}
