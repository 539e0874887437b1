/*
 * Forwards an exception and its APIClient to AppRepository.requestFailure, casting the receiver
 * per call.
 */
package ru.zenronor.android

internal class AppRepositoryConversations5(private val receiver: Any) : (Exception, APIClient) -> Unit {
    override fun invoke(p1: Exception, p2: APIClient) {
        (receiver as AppRepository).requestFailure(p1, p2)
    }
}
