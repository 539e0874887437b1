/*
 * Draws one grid cell as a text button that shows a string from items at 28sp. A click passes that
 * string to onEmoji only if the repository still reports the same profile identity and selected
 * peer. It then sets the shared variations state to null.
 */
package ru.zenronor.android

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.sp

class EmojiVariantItem(
    private val items: List<String>,
    private val repo: AppRepository,
    private val identity: ProfileIdentity,
    private val peer: String,
    private val onEmoji: (String) -> Unit,
    private val variations: MutableState<NativeEmojiEntry?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        i: Int,
    ) {
        val s = items[i]
        val onClick =
            remember(repo, identity, peer, onEmoji, s, variations) {
                {
                    // Only send while the profile and chat are still the ones the sheet was opened for.
                    if (repo.profileIdentity() == identity && repo.state.value.selectedPeer == peer) onEmoji(s)
                    // This runs outside the guard, so variations is cleared even when the send is
                    // skipped.
                    variations.value = null
                }
            }
        TextButton(onClick) { Text(s, fontSize = 28.sp) }
    }
}
