/*
 * A function object that passes each signaling event's type and JSON payload to the repository's
 * onEvent.
 */
package ru.zenronor.android

import kotlinx.serialization.json.JsonElement

internal class AppRepositorySignalingOnEvent(private val repository: AppRepository) : (String, JsonElement) -> Unit {
    override fun invoke(type: String, data: JsonElement) = repository.onEvent(type, data)
}
