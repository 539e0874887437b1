/*
 * Passes an exception with its APIClient to AppRepository.requestFailure.
 */
package ru.zenronor.android

internal class AppRepositoryDirectoryRequestFailure(private val repository: AppRepository) : (Exception, APIClient) -> Unit {
    override fun invoke(failure: Exception, client: APIClient) {
        repository.requestFailure(failure, client)
    }
}
