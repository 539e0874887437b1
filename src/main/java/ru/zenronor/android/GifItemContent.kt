/*
 * Draws one GIF cell of the search grid from its index. It takes that GIF from items and builds a
 * click handler from sendGif, passing the peer, the reply target and the shared sending, sent and
 * error states. It then shows the GIF in a card whose content comes from gifCardContent.
 */
package ru.zenronor.android

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class GifItemContent(
    private val items: List<NativeGIF>,
    private val sending: MutableState<Boolean>,
    private val sent: MutableState<Boolean>,
    private val repo: AppRepository,
    private val identity: ProfileIdentity,
    private val peer: String,
    private val error: MutableState<String>,
    private val scope: CoroutineScope,
    private val replyTo: Long,
    private val onClose: () -> Unit,
    private val api: NativeGIFAPI
) {
    @Composable
    operator fun invoke(itemScope: LazyGridItemScope, index: Int) {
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

/**
 * Click handler of a GIF cell. It sends only while the sheet's profile and chat are still the
 * current ones and no GIF is being or has been sent from this sheet. A sent GIF closes the sheet;
 * a failure stays in the sheet as its error line.
 */
internal fun sendGif(
    repo: AppRepository,
    identity: ProfileIdentity,
    peer: String,
    scope: CoroutineScope,
    sending: MutableState<Boolean>,
    sent: MutableState<Boolean>,
    error: MutableState<String>,
    gif: NativeGIF,
    replyTo: Long,
    onClose: () -> Unit,
): () -> Unit = {
    if (!sending.value && !sent.value && repo.profileIdentity() == identity && repo.state.value.selectedPeer == peer) {
        sending.value = true
        error.value = ""
        scope.launch {
            try {
                repo.sendGIFMessage(peer, gif, replyTo)
                sent.value = true
                onClose()
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                error.value = exception.message ?: "Не удалось отправить GIF"
            } finally {
                sending.value = false
            }
        }
    }
}

// Card body of a GIF cell: the thumbnail, then the title on one line.
internal fun gifCardContent(gif: NativeGIF, api: NativeGIFAPI, identity: ProfileIdentity): @Composable ColumnScope.() -> Unit = {
    GIFThumbnail(gif, api, identity.key)
    Text(gif.title, Modifier.padding(8.dp), maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.labelMedium)
}
