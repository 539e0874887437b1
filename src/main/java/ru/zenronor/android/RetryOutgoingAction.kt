/*
 * Retries a failed outgoing message by handing its id to the repository.
 */
package ru.zenronor.android

internal class RetryOutgoingAction(
    private val repo: AppRepository,
    private val item: OutgoingMessage
) : () -> Unit {
    override operator fun invoke() {
        repo.retryOutgoing(item.id)
    }
}
