/*
 * Forwards an exception and its APIClient to AppRepository.requestFailure.
 */
package ru.zenronor.android

internal class AppRepositoryConversationsRequestFailure(private val repository: AppRepository) : (Exception, APIClient) -> Unit {
    override fun invoke(failure: Exception, client: APIClient) {
        repository.requestFailure(failure, client)
    }
}
