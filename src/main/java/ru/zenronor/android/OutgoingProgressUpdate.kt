/*
 * Writes one message's upload progress into the coordinator's state, but only while the
 * coordinator's epoch still equals the version captured when the upload began.
 */
package ru.zenronor.android

internal class OutgoingProgressUpdate(
    private val coordinator: ConversationsCoordinator,
    private val version: Int,
    private val id: String,
    private val index: Int,
    private val percent: Int,
    private val item: OutgoingMessage
) {
    fun publish() {
        if (coordinator.epoch == version) {
            // Example: attachment index 1 of 4 at 50 percent gives (1 + 0.5) / 4 * 100 = 37.5,
            // truncated to 37; all other entries pass through unchanged.
            coordinator.update { state ->
                state.copy(
                    outgoing = state.outgoing.map { current ->
                        if (current.id == id) {
                            // Overall progress across all attachments of the message, in percent
                            current.copy(
                                progress = ((index + percent / 100.0) / item.uris.size * 100).toInt()
                            )
                        } else {
                            current
                        }
                    }
                )
            }
        }
    }
}
