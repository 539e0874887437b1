/*
 * Passes an error message to AppRepository.error.
 */
package ru.zenronor.android

internal class AppRepositoryRecordingError(private val repository: AppRepository) : (String) -> Unit {
    override fun invoke(message: String) {
        repository.error(message)
    }
}
