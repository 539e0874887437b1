/*
 * Exposes Signaling.send as a function value.
 */
package ru.zenronor.android

import kotlinx.serialization.json.JsonElement

internal class AppRepositoryCallingSend(private val signaling: Signaling) : (String, JsonElement) -> Boolean {
    override fun invoke(type: String, data: JsonElement): Boolean {
        return signaling.send(type, data)
    }
}
