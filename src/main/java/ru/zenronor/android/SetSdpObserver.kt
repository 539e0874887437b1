/*
 * Bridges the WebRTC set-description callbacks into a coroutine. Set success resumes the waiting
 * continuation with Unit, and set failure resumes it with an IllegalStateException.
 */
package ru.zenronor.android

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

internal class SetSdpObserver(
    private val continuation: CancellableContinuation<Unit>,
) : SdpObserver {
    override fun onCreateSuccess(description: SessionDescription) = Unit

    override fun onSetSuccess() {
        // The isActive check skips resuming a continuation that was already cancelled or
        // completed.
        if (continuation.isActive) continuation.resume(Unit)
    }

    override fun onCreateFailure(error: String) = Unit

    override fun onSetFailure(error: String) {
        if (continuation.isActive) continuation.resumeWithException(IllegalStateException(error))
    }
}
