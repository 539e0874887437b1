/*
 * Draws one pending outgoing message row with a retry action built from the repository and that
 * message. Keying remember on both keeps the same action until either one changes.
 */
package ru.zenronor.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
internal fun LazyItemScope.OutgoingItemContent(
    items: List<OutgoingMessage>,
    index: Int,
    repo: AppRepository,
) {
    val out = items[index]
    val onRetry = remember(repo, out) { RetryOutgoingAction(repo, out) }
    OutgoingMessageRow(
        item = out,
        retry = onRetry,
    )
}
