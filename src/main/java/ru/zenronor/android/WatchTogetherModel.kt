/*
 * Keeps a group's shared playback snapshot in a StateFlow: refresh loads it and command changes
 * it, and both pass server replies through accept. Every reply is gated by owned(), so replies
 * that arrive after close, or while the owner callback returns false, are dropped. refresh runs in
 * the caller's coroutine, while command runs in the model's own main-thread scope, one request at
 * a time.
 */
package ru.zenronor.android

import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class WatchTogetherModel(
    private val api: APIClient,
    private val groupID: String,
    private val owner: () -> Boolean,
) {
    private var active = true
    /**
     * Each refresh increments this, so a reply that lands after a newer refresh has started is
     * discarded.
     */
    private var requestID = 0L
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val mutable = MutableStateFlow(WatchTogetherState())
    val state: StateFlow<WatchTogetherState> = mutable.asStateFlow()

    private fun owned() = active && owner()

    fun close() {
        // Cleared first so that a refresh running in a caller's coroutine, which this scope cannot
        // cancel, stops writing state.
        active = false
        scope.cancel()
    }

    private fun accept(snapshot: WatchSnapshot, started: Long) {
        // An equal revision still replaces the snapshot, and the -1 default lets any first
        // snapshot through.
        if (!owned() || !snapshot.valid || snapshot.groupId != groupID ||
            snapshot.revision < (mutable.value.snapshot?.revision ?: -1L)) return
        val now = System.nanoTime()
        // A playing position is advanced by half the round trip, at most one second.
        val elapsed = ((now - started).coerceAtLeast(0L) / 2_000_000_000.0).coerceAtMost(1.0)
        mutable.update {
            it.copy(
                snapshot = snapshot.copy(position = snapshot.position + if (snapshot.playing) elapsed else 0.0),
                received = now,
                loading = false,
            )
        }
    }

    suspend fun refresh() {
        if (!owned()) return
        val current = ++requestID
        val started = System.nanoTime()
        try {
            val body = api.raw("/api/groups/$groupID/watch", "GET", null)
            val next = wireJson.decodeFromString(WatchSnapshot.serializer(), body)
            coroutineContext.ensureActive()
            // Checked again after the network wait, because close, the owner or a newer refresh
            // may have changed meanwhile.
            if (!owned() || current != requestID) return
            accept(next, started)
            mutable.update { it.copy(loading = false, error = "") }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            if (!owned() || current != requestID) return
            // A 403 drops the held snapshot and a 404 gets a fixed message. Other failures keep
            // the snapshot and show the server's message or a generic one.
            mutable.update { previous ->
                previous.copy(
                    snapshot = if ((error as? APIException)?.status == 403) null else previous.snapshot,
                    loading = false,
                    error = when ((error as? APIException)?.status) {
                        404 -> "Совместный просмотр недоступен на этом сервере. Обновите сервер Клювика."
                        else -> (error as? APIException)?.message ?: "Не удалось загрузить просмотр. Попробуйте снова."
                    },
                )
            }
        }
    }

    /**
     * Seeks everyone by seconds from the current position, kept at 0 or above and, once the
     * duration is known, at most the duration.
     */
    fun skip(seconds: Double, duration: Double) {
        val target = (mutable.value.position() + seconds).coerceAtLeast(0.0)
        command("seek", position = if (duration > 0) target.coerceAtMost(duration) else target)
    }

    fun command(action: String, url: String = "", position: Double? = null) {
        val previous = mutable.value
        // A command needs a loaded snapshot, because its revision is sent with the request.
        val snapshot = previous.snapshot ?: return
        // While busy is set, any further command returns without doing anything.
        if (!owned() || previous.busy) return
        mutable.update { it.copy(busy = true, error = "") }
        scope.launch {
            val started = System.nanoTime()
            try {
                // Without an explicit position, the extrapolated current playback position is
                // sent.
                val body = api.raw(
                    "/api/groups/$groupID/watch",
                    "POST",
                    obj(
                        "action" to action,
                        "url" to url,
                        "position" to (position ?: previous.position()),
                        "revision" to snapshot.revision,
                    ),
                )
                val next = wireJson.decodeFromString(WatchSnapshot.serializer(), body)
                ensureActive()
                if (owned()) accept(next, started)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (!owned()) return@launch
                // A revision conflict reloads the current state before the error is shown.
                if ((error as? APIException)?.status == 409) refresh()
                if (owned()) {
                    mutable.update {
                        it.copy(error = (error as? APIException)?.message ?: "Не удалось изменить просмотр. Попробуйте снова.")
                    }
                }
            } finally {
                // Runs on success, failure and cancellation alike, but only until the model is
                // closed, so an owner that answers false for a moment does not leave busy set.
                if (active) mutable.update { it.copy(busy = false) }
            }
        }
    }
}
