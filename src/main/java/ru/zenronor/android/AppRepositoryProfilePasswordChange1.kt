/*
 * Exposes AppRepository.profileIdentity as a function value returning its ProfileIdentity result.
 */
package ru.zenronor.android

internal class AppRepositoryProfilePasswordChange1(private val receiver: Any) : () -> ProfileIdentity? {
    override fun invoke(): ProfileIdentity? {
        return (receiver as AppRepository).profileIdentity()
    }
}
