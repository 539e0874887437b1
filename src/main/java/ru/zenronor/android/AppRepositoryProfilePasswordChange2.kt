/*
 * Forwards a ProfileIdentity to AppRepository.expirePasswordOwner and returns its Boolean result
 * unchanged.
 */
package ru.zenronor.android

internal class AppRepositoryProfilePasswordChange2(private val receiver: Any) : (ProfileIdentity) -> Boolean {
    override fun invoke(p1: ProfileIdentity): Boolean {
        return (receiver as AppRepository).expirePasswordOwner(p1)
    }
}
