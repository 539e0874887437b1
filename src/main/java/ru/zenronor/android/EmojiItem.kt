/*
 * Draws one emoji cell of a lazy grid: the NativeEmojiEntry at the given index has
 * its glyph shown at 28sp, centred in a full-width box at least 52dp tall. A tap passes the
 * glyph to onEmoji, but only while the repository still reports the same profile identity and
 * selected peer. A long press writes the entry into the shared variations state for whatever reads
 * it.
 */
package ru.zenronor.android

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class EmojiItem(
    private val items: List<NativeEmojiEntry>,
    private val variations: MutableState<NativeEmojiEntry?>,
    private val repo: AppRepository,
    private val identity: ProfileIdentity,
    private val peer: String,
    private val onEmoji: (String) -> Unit,
) {
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        i: Int,
    ) {
        val entry = items[i]
        // Remembered so the lambda keeps the same identity across recompositions until the entry
        // or the state object changes.
        val onLongClick = remember(entry, variations) { { variations.value = entry } }
        // Every captured value is a key, so a changed identity, peer or callback builds a new
        // lambda rather than reusing one that holds stale values.
        val onClick =
            remember(repo, identity, peer, onEmoji, entry) {
                {
                    // Only send while the profile and chat are still the ones the sheet was opened for.
                    if (repo.profileIdentity() == identity && repo.state.value.selectedPeer == peer) onEmoji(entry.glyph)
                }
            }
        Box(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 52.dp)
                    .combinedClickable(onLongClick = onLongClick, onClick = onClick),
            contentAlignment = Alignment.Center,
        ) { Text(entry.glyph, fontSize = 28.sp) }
    }
}
