/*
 * Routes an error message string to AppRepository.error.
 */
package ru.zenronor.android

internal class AppRepositoryProfilePasswordChangeError(private val repository: AppRepository) : (String) -> Unit {
    override fun invoke(message: String) {
        repository.error(message)
    }
}
