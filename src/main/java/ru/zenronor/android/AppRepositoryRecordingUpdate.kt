/*
 * Forwards a state transform to AppRepository.update.
 */
package ru.zenronor.android

internal class AppRepositoryRecordingUpdate(private val repository: AppRepository) : ((AppState) -> AppState) -> Unit {
    override fun invoke(transform: (AppState) -> AppState) {
        repository.update(transform)
    }
}
