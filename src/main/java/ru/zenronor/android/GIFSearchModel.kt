/*
 * Runs a paged GIF search in a coroutine and publishes the merged result through a state flow.
 * search starts a new query from offset zero after a debounce delay, while more and retry continue
 * at once from the stored next or failed offset. Every request and pause raises a revision
 * counter. A finished job writes state only if its captured revision is still the latest, the
 * model is not closed and isCurrent holds, so late responses from replaced queries are dropped.
 */
package ru.zenronor.android

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class GIFSearchModel(
    private val scope: CoroutineScope,
    private val search: suspend (String, Int) -> NativeGIFPage,
    private val isCurrent: () -> Boolean,
    private val attribution: () -> String = { "GIF" },
    private val debounceMillis: Long = 350L
) {
    private val mutable = MutableStateFlow(GIFSearchState())
    val state: StateFlow<GIFSearchState> = mutable.asStateFlow()
    private var job: Job? = null
    // Compared with the generation each job captures; any newer request or pause makes older jobs'
    // results ignored.
    private var revision = 0L
    private var closed = false

    fun search(query: String) = request(query, offset = 0, delayMillis = debounceMillis)

    fun more() {
        val current = state.value
        // Paging needs no load in flight and no shown error, and nextOffset must not be negative,
        // because -1 marks that no further page is known.
        if (!current.loading && current.error.isEmpty() && current.nextOffset >= 0) request(current.query, current.nextOffset, delayMillis = 0L)
    }

    fun retry() {
        val current = state.value
        // Only a failed load records failedOffset, so without a prior failure this returns.
        val offset = current.failedOffset ?: return
        if (!current.loading) request(current.query, offset, delayMillis = 0L)
    }

    fun pause() {
        // Синхронно инвалидирует текущий запрос и сбрасывает loading.
        revision += 1L
        job?.cancel()
        job = null
        mutable.value = state.value.copy(loading = false)
    }

    fun close() {
        closed = true
        pause()
    }

    private fun isCurrentRevision(value: Long): Boolean = !closed && value == revision && isCurrent()

    private fun request(query: String, offset: Int, delayMillis: Long) {
        if (closed || !isCurrent()) return
        // Raising the revision before cancelling means the old job fails its revision check even
        // if its search has already returned.
        val generation = ++revision
        job?.cancel()
        val base = state.value.copy(
            query = query,
            items = if (offset == 0) emptyList() else state.value.items,
            nextOffset = if (offset == 0) -1 else state.value.nextOffset,
            loading = true,
            error = "",
            failedOffset = null
        )
        mutable.value = base
        job = scope.launch {
            try {
                if (delayMillis > 0L) delay(delayMillis)
                val page = search(query, offset)
                if (!isCurrentRevision(generation)) return@launch
                // Appended pages skip ids already shown, so overlapping pages add no duplicates.
                val combined = if (offset == 0) page.items else (state.value.items + page.items).distinctBy { it.id }
                mutable.value = state.value.copy(items = combined, nextOffset = page.nextOffset, loading = false, error = "", failedOffset = null, attribution = attribution())
            } catch (error: CancellationException) { throw error } catch (error: Exception) {
                if (!isCurrentRevision(generation)) return@launch
                mutable.value = state.value.copy(loading = false, error = error.message ?: "Не удалось загрузить GIF", failedOffset = offset)
            } finally {
                // Сбрасывает loading при любом завершении, включая отмену.
                if (isCurrentRevision(generation)) mutable.value = state.value.copy(loading = false)
            }
        }
    }
}
