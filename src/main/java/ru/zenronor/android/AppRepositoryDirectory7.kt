/*
 * Exposes AppRepository.resolvePendingPeer as a no-argument function value, cast per call.
 */
package ru.zenronor.android

internal class AppRepositoryDirectory7(private val receiver: Any) : () -> Unit {
    override fun invoke() {
        (receiver as AppRepository).resolvePendingPeer()
    }
}
