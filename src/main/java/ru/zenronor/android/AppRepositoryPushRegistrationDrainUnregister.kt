/*
 * A suspending wrapper that awaits AppRepository.drainPendingUnregister and returns its Boolean
 * result.
 */
package ru.zenronor.android

internal class AppRepositoryPushRegistrationDrainUnregister(private val repository: AppRepository) : suspend () -> Boolean {
    override suspend fun invoke(): Boolean {
        return repository.drainPendingUnregister()
    }
}
