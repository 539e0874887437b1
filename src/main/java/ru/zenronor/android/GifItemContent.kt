/*
 * Draws one GIF cell of the search grid from its index. It takes that GIF from items and builds a
 * click handler from sendGif, passing the peer, the reply target and the shared sending, sent and
 * error states. It then shows the GIF in a card whose content comes from gifCardContent.
 */
package ru.zenronor.android

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import kotlinx.coroutines.CoroutineScope

private class GifItemContent(
    private val items: List<NativeGIF>,
    private val sending: MutableState<Boolean>,
    private val sent: MutableState<Boolean>,
    private val repo: AppRepository,
    private val identity: ProfileIdentity,
    private val peer: String,
    private val error: MutableState<String?>,
    private val scope: CoroutineScope,
    private val replyTo: Long,
    private val onClose: () -> Unit,
    private val api: NativeGIFAPI
) : @Composable LazyGridItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyGridItemScope, index: Int) {
        // The grid supplies the index, and it must fall inside items or the lookup throws.
        val gif = items[index]
        // Every input is a remember key, so the handler is rebuilt only when one changes, for
        // example when a different GIF lands at this index.
        val onClick = remember(
            sending, sent, repo, identity, peer, error, scope, gif, replyTo, onClose
        ) {
            sendGif(
                repo, identity, peer, scope, sending, sent,
                error, gif, replyTo, onClose
            )
        }
        // All cards are disabled while sending is true.
        Card(
            enabled = !sending.value,
            onClick = onClick,
            content = gifCardContent(gif, api, identity)
        )
    }
}
