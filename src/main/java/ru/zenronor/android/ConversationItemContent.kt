/*
 * Draws one lazy-list row per index as a ConversationRow for that item. Pin status is read from
 * the shared pins set by the target's id, and both callbacks are remembered so recomposition
 * reuses them until their inputs change.
 */
package ru.zenronor.android

import android.content.SharedPreferences
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.remember

class ConversationItemContent(
    private val items: List<ConversationTarget>,
    private val owner: String,
    private val appState: AppState,
    private val pins: MutableState<Set<String>>,
    private val storage: SharedPreferences,
    private val repo: AppRepository,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val target = items[index]
        // Rows are grouped under the owner so their remembered state is kept per account
        key(owner) {
            ConversationRow(
                target,
                appState,
                pins.value.contains(target.id),
                remember(owner, pins, target, storage) { pinToggle(owner, target, storage, pins) },
                remember(repo, target) { conversationAction(repo, target) },
            )
        }
    }
}
