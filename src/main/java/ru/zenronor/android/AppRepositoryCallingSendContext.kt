/*
 * Exposes AppRepository.sendContext as a no-argument function.
 */
package ru.zenronor.android

internal class AppRepositoryCallingSendContext(private val repository: AppRepository) : () -> Unit {
    override fun invoke() {
        repository.sendContext()
    }
}
