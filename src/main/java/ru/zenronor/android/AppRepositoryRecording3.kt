/*
 * Passes an error message to AppRepository.error, casting the receiver per call.
 */
package ru.zenronor.android

internal class AppRepositoryRecording3(private val receiver: Any) : (String) -> Unit {
    override fun invoke(p1: String) {
        (receiver as AppRepository).error(p1)
    }
}
