/*
 * A suspending wrapper that awaits AppRepository.drainPendingUnregister and returns its Boolean
 * result.
 */
package ru.zenronor.android

internal class AppRepositoryPushRegistration4(private val receiver: Any) : suspend () -> Boolean {
    override suspend fun invoke(): Boolean {
        return (receiver as AppRepository).drainPendingUnregister()
    }
}
