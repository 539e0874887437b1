/*
 * Runs one heartbeat round trip, cancelling the socket on a failed send or missed reply only while
 * it is still current.
 */
package ru.zenronor.android

import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import okhttp3.WebSocket

/**
 * Sends a `transport:ping` over [ws] and waits for its reply. If the send fails or
 * the reply doesn't arrive within `heartbeatTimeoutMs`, [ws] is cancelled when it is
 * still the current socket.
 */
internal suspend fun Signaling.validatePing(ws: WebSocket, ping: Signaling.Probe) {
    try {
        if (!ws.send(obj("type" to "transport:ping", "data" to obj("id" to ping.id)).toString())) {
            // A refused send is turned into an exception so the general catch below cancels the
            // socket.
            throw IOException()
        }
        withTimeout(heartbeatTimeoutMs) { ping.reply.await() }
    } catch (c: CancellationException) {
        // Only a missed reply kills the socket; any other cancellation just ends the check.
        if (c is TimeoutCancellationException && socket === ws) ws.cancel()
    } catch (_: Exception) {
        if (socket === ws) ws.cancel()
    } finally {
        // The identity check leaves alone any newer probe that replaced this one during the wait.
        if (probe === ping) probe = null
    }
}
