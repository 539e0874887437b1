/*
 * Passes an exception with its APIClient to AppRepository.requestFailure, cast per call.
 */
package ru.zenronor.android

internal class AppRepositoryDirectory4(private val receiver: Any) : (Exception, APIClient) -> Unit {
    override fun invoke(p1: Exception, p2: APIClient) {
        (receiver as AppRepository).requestFailure(p1, p2)
    }
}
