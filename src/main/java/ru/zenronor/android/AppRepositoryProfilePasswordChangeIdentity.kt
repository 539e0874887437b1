/*
 * Exposes AppRepository.profileIdentity as a function value returning its ProfileIdentity result.
 */
package ru.zenronor.android

internal class AppRepositoryProfilePasswordChangeIdentity(private val repository: AppRepository) : () -> ProfileIdentity? {
    override fun invoke(): ProfileIdentity? {
        return repository.profileIdentity()
    }
}
