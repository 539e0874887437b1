/*
 * Exposes AppRepository.sendContext as a no-argument function, casting the receiver per call.
 */
package ru.zenronor.android

internal class AppRepositoryCalling5(private val receiver: Any) : () -> Unit {
    override fun invoke() {
        (receiver as AppRepository).sendContext()
    }
}
