/*
 * Function object that closes the chat through the repository when invoked.
 */
package ru.zenronor.android

internal class CloseChatAction(private val repo: AppRepository) : () -> Unit {
    override fun invoke() = repo.closeChat()
}
