/*
 * Renders one forwarding target as a text button labelled with the pair's second value. A click
 * forwards the message to the pair's first value in a coroutine. A shared busy flag disables all
 * such buttons while a forward is running. Forwarding is cleared only when the forward succeeds,
 * and failures are reported through the repository.
 */
package ru.zenronor.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ForwardTargetItemContent(
    private val items: List<Pair<String, String>>,
    private val forwardingBusy: MutableState<Boolean>,
    private val coroutineScope: CoroutineScope,
    private val repo: AppRepository,
    private val message: Message,
    private val forwarding: MutableState<Message?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val pair = items[index]
        val enabled = !forwardingBusy.value
        TextButton(
            enabled = enabled,
            onClick = {
                forwardingBusy.value = true
                coroutineScope.launch {
                    try {
                        repo.forwardMessage(message, pair.first)
                        forwarding.value = null
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        repo.error(e.message ?: "Не удалось переслать сообщение")
                    } finally {
                        // Runs on success, failure and cancellation alike, so the buttons are
                        // always enabled again.
                        forwardingBusy.value = false
                    }
                }
            },
        ) {
            Text(pair.second)
        }
    }
}
