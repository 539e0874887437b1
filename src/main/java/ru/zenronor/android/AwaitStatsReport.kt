/*
 * Suspends until a stats report is completed into the deferred, then returns it.
 */
package ru.zenronor.android

import kotlinx.coroutines.CompletableDeferred
import org.webrtc.RTCStatsReport

private suspend fun awaitStatsReport(result: CompletableDeferred<RTCStatsReport>): RTCStatsReport =
    result.await()
