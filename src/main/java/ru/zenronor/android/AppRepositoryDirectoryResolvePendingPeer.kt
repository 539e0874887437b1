/*
 * Exposes AppRepository.resolvePendingPeer as a no-argument function value.
 */
package ru.zenronor.android

internal class AppRepositoryDirectoryResolvePendingPeer(private val repository: AppRepository) : () -> Unit {
    override fun invoke() {
        repository.resolvePendingPeer()
    }
}
