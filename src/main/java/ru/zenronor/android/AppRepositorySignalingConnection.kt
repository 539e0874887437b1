/*
 * A function object that passes each signaling connection state change to the repository's
 * connectionChanged.
 */
package ru.zenronor.android

internal class AppRepositorySignalingConnection(private val repository: AppRepository) : (Boolean) -> Unit {
    override fun invoke(connected: Boolean) = repository.connectionChanged(connected)
}
