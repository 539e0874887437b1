/*
 * Keeps one signaling WebSocket open for an API client, counting it live only once a sys:snapshot
 * arrives on it, and retrying after failures with a delay that doubles up to 15 s. A generation
 * counter, raised by disconnect, lets coroutines and listener callbacks from older attempts see
 * they are stale and leave shared state alone. While a socket is live, a heartbeat loop calls
 * validate each interval. validate sends a nonce probe and cancels the socket if no matching ack
 * comes back in time, which ends that attempt so the loop retries. Other message types go to
 * onEvent, and onState reports each change between live and not live.
 */
package ru.zenronor.android

import java.net.URI
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import okhttp3.HttpUrl
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/// Сигнальный WebSocket (OkHttp) с app-v1 heartbeat и переподключением
/// с экспоненциальной задержкой.
class Signaling(
    private val scope: CoroutineScope,
    private val onEvent: (String, JsonElement) -> Unit,
    private val onState: (Boolean) -> Unit,
    private val heartbeatIntervalMs: Long = 20_000,
    internal val heartbeatTimeoutMs: Long = 3_000,
    private val handshakeTimeoutMs: Long = 8_000,
) {
    /**
     * The client the loop runs for; passing a different one to connect tears down the old
     * connection first.
     */
    private var current: APIClient? = null
    /**
     * Set only by sys:snapshot or a matching ack; while it is null, send returns false and
     * validate does nothing.
     */
    internal var socket: WebSocket? = null
    /**
     * Cleared by disconnect, sys:shutdown or close code 4001, which stops the retry loop at its
     * next check.
     */
    private var wants = false
    /**
     * Each attempt captures this as epoch; when they differ, the attempt stops and skips resetting
     * shared state that now belongs to a newer connection.
     */
    private var generation = 0
    private var connection: Job? = null
    /**
     * True from a snapshot until teardown; validate only probes while it holds.
     */
    private var heartbeatReady = false

    /**
     * One outstanding heartbeat, bound to the socket it went out on, so an ack arriving on any
     * other socket cannot resolve it.
     */
    internal data class Probe(
        val socket: WebSocket,
        val id: String,
        val reply: CompletableDeferred<Unit>,
    )

    internal var probe: Probe? = null

    /// callId активного звонка; передаётся как resumeCallId при подключении.
    var resumeCallID: () -> String? = { null }

    /// Вызывается после успешного подключения (получен sys:snapshot).
    var onConnected: (() -> Unit)? = null

    /// Проверка текущего сокета heartbeat-пробой, если проба ещё не идёт.
    fun validate() {
        val ws = socket
        if (ws != null && heartbeatReady) {
            // At most one probe per socket; a leftover probe for an older socket is replaced.
            if (probe?.socket !== ws) {
                val p = Probe(ws, UUID.randomUUID().toString(), CompletableDeferred())
                probe = p
                scope.launch {
                    ws.send(obj("type" to "sig:heartbeat", "data" to obj("nonce" to p.id)).toString())
                    try {
                        // The ack handler completes reply; on timeout the socket is cancelled only
                        // if this probe is still current, so a newer probe is not undone.
                        withTimeout(heartbeatTimeoutMs) { p.reply.await() }
                    } catch (e: TimeoutCancellationException) {
                        // ответа нет — сокет считается мёртвым
                        if (probe === p) {
                            probe = null
                            // Cancelling the unanswered socket ends its attempt in connect, which
                            // then waits out the backoff and retries.
                            ws.cancel()
                        }
                    }
                }
            }
        }
    }

    fun connect(api: APIClient) {
        // A new client always goes through disconnect first, which also raises generation.
        if (current !== api) {
            disconnect()
            current = api
        }
        wants = true
        // If a socket is live or a loop is already running, this call only sets wants again.
        if (socket != null) return
        if (connection?.isActive == true) return  // переподключение уже идёт

        val epoch = generation
        connection = scope.launch {
            // Retry delays run 1, 2, 4, 8, 15, 15… seconds; a snapshot resets the delay to 1 s.
            var backoffMs = 1_000L
            while (isActive && wants && epoch == generation) {
                try {
                    // The ticket fetch shares the handshake limit; a timeout here is caught below
                    // and retried.
                    val ticket = withTimeout(handshakeTimeoutMs) { api.wsTicket() }
                    if (!wants || epoch != generation) return@launch
                    // The port is added only when the server URI names one, since URI reports -1
                    // otherwise; resumeCallId is added only when it is non-null.
                    val url = HttpUrl.Builder().scheme("https")
                        .host(URI(api.server).host)
                        .apply { URI(api.server).port.takeIf { it > 0 }?.let { port(it) } }
                        .addPathSegment("ws")
                        .addQueryParameter("ticket", ticket.ticket)
                        .addQueryParameter("protocol", "2")
                        .addQueryParameter("heartbeat", "app-v1")
                        .apply { resumeCallID()?.let { addQueryParameter("resumeCallId", it) } }
                        .build()

                    // Completed by onClosed, failed by onFailure; the attempt waits on it for the
                    // socket's end.
                    val done = CompletableDeferred<Unit>()
                    val ws = api.http.newWebSocket(
                        Request.Builder().url(url).build(),
                        object : WebSocketListener() {
                            // Handled in order on the scope's thread, after the user action
                            // that ran there before the message came.
                            override fun onMessage(webSocket: WebSocket, text: String) {
                                scope.launch { receive(webSocket, text) }
                            }

                            fun receive(webSocket: WebSocket, text: String) {
                                // Drops messages from sockets of an older generation.
                                if (epoch != generation) return
                                // Text that is not a JSON object, or has no string type, is
                                // silently ignored.
                                val env: JsonObject = try {
                                    Json.parseToJsonElement(text).jsonObject
                                } catch (e: Exception) { return }
                                val type = (env["type"] as? JsonPrimitive)?.contentOrNull ?: return
                                val data = env["data"] ?: JsonNull
                                when (type) {
                                    "sys:snapshot" -> {
                                        socket = webSocket
                                        heartbeatReady = true
                                        backoffMs = 1_000
                                        onState(true)
                                        onConnected?.invoke()
                                    }
                                    "sys:shutdown" -> wants = false
                                    "sig:heartbeat:ack" -> {
                                        // The ack counts only if its nonce and socket both match
                                        // the current probe.
                                        val nonce = ((data as? JsonObject)?.get("nonce") as? JsonPrimitive)
                                            ?.contentOrNull
                                        val p = probe
                                        if (nonce != null && p != null
                                            && p.socket === webSocket && nonce == p.id
                                        ) {
                                            socket = p.socket
                                            probe = null
                                            p.reply.complete(Unit)
                                        }
                                    }
                                    else -> onEvent(type, data)
                                }
                            }

                            override fun onFailure(
                                webSocket: WebSocket, t: Throwable, response: Response?,
                            ) {
                                done.completeExceptionally(t)
                            }

                            override fun onClosing(
                                webSocket: WebSocket, code: Int, reason: String,
                            ) {
                                // Close code 4001 stops retries; the close is echoed so that
                                // onClosed can follow.
                                if (code == 4001) wants = false  // повтор бесполезен
                                webSocket.close(code, reason)
                            }

                            override fun onClosed(
                                webSocket: WebSocket, code: Int, reason: String,
                            ) {
                                done.complete(Unit)
                            }
                        },
                    )

                    // heartbeat живёт в общем scope, отменяется при очистке
                    val heartbeat = scope.launch {
                        while (true) {
                            delay(heartbeatIntervalMs)
                            // Probes only while this socket is still the live one.
                            if (socket === ws) validate()
                        }
                    }
                    try {
                        // If neither a snapshot nor a close arrives in time, the timeout skips
                        // done.await, passes through finally and is retried.
                        withTimeout(handshakeTimeoutMs) {
                            // ждём sys:snapshot на этом сокете либо его закрытия
                            while (socket !== ws && !done.isCompleted) delay(50)
                        }
                        // Waits for close or failure; a failure rethrows its Throwable, and the
                        // generic catch below retries.
                        done.await()
                    } finally {
                        // Completing done makes later callbacks no-ops, and the heartbeat and this
                        // socket's probe are dropped. Shared state is reset only within the same
                        // generation.
                        done.complete(Unit)
                        heartbeat.cancel()
                        probe?.takeIf { it.socket === ws }?.let { p ->
                            p.reply.cancel()
                            probe = null
                        }
                        ws.cancel()
                        if (epoch == generation) {
                            socket = null
                            heartbeatReady = false
                            onState(false)
                        }
                    }
                    // After a disconnect the loop exits at once, without waiting out the backoff.
                    if (epoch != generation) return@launch
                } catch (e: CancellationException) {
                    // Real cancellation propagates; only timeouts fall through to a retry.
                    if (e !is TimeoutCancellationException) throw e
                } catch (e: APIException) {
                    // A 401 reports session:revoked and ends the loop for good; other API errors
                    // are retried.
                    if (e.status == 401) {
                        onEvent("session:revoked", JsonNull)
                        return@launch
                    }
                } catch (e: Exception) {
                    // сеть/handshake — обычный повтор
                }
                delay(backoffMs)
                backoffMs = (backoffMs * 2).coerceAtMost(15_000)
            }
        }
    }

    /**
     * Returns false when no socket is live; otherwise it returns OkHttp's result for queuing the
     * envelope.
     */
    fun send(type: String, data: JsonElement = obj()): Boolean {
        val ws = socket ?: return false
        return ws.send(obj("type" to type, "data" to data).toString())
    }

    /**
     * Raising generation before cancelling the job and the socket makes their pending callbacks
     * and finally block skip resetting state.
     */
    fun disconnect() {
        probe?.reply?.cancel()
        probe = null
        heartbeatReady = false
        wants = false
        generation++
        connection?.cancel()
        connection = null
        socket?.cancel()
        socket = null
        current = null
        onState(false)
    }
}
