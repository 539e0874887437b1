/*
 * Hands a state transform to AppRepository.update, casting the receiver on each call.
 */
package ru.zenronor.android

internal class AppRepositoryPushRegistration1(private val receiver: Any) : ((AppState) -> AppState) -> Unit {
    override fun invoke(p1: (AppState) -> AppState) {
        (receiver as AppRepository).update(p1)
    }
}
