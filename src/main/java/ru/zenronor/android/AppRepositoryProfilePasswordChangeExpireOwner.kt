/*
 * Forwards a ProfileIdentity to AppRepository.expirePasswordOwner and returns its Boolean result
 * unchanged.
 */
package ru.zenronor.android

internal class AppRepositoryProfilePasswordChangeExpireOwner(private val repository: AppRepository) : (ProfileIdentity) -> Boolean {
    override fun invoke(identity: ProfileIdentity): Boolean {
        return repository.expirePasswordOwner(identity)
    }
}
