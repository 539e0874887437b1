/*
 * Passes a state transform to AppRepository.update; the receiver is cast per call.
 */
package ru.zenronor.android

internal class AppRepositoryDirectory1(private val receiver: Any) : ((AppState) -> AppState) -> Unit {
    override fun invoke(p1: (AppState) -> AppState) {
        (receiver as AppRepository).update(p1)
    }
}
