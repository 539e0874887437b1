/*
 * Bridges the WebRTC create-offer or create-answer callback into a suspending coroutine. Success
 * resumes with the description, and failure resumes with an IllegalStateException carrying the
 * error text.
 */
package ru.zenronor.android

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

internal class CreateSdpObserver(
    private val continuation: CancellableContinuation<SessionDescription>
) : SdpObserver {
    override fun onCreateSuccess(description: SessionDescription) {
        // The isActive check leaves a cancelled or already resumed continuation alone.
        if (continuation.isActive) continuation.resume(description)
    }

    override fun onCreateFailure(error: String) {
        if (continuation.isActive) {
            continuation.resumeWithException(IllegalStateException(error))
        }
    }

    /**
     * Set callbacks are ignored, so this observer is only for create calls.
     */
    override fun onSetSuccess() = Unit

    override fun onSetFailure(error: String) = Unit
}
