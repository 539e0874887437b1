/*
 * Exposes Signaling.send as a function value; a non-Signaling receiver throws ClassCastException
 * on call.
 */
package ru.zenronor.android

import kotlinx.serialization.json.JsonElement

internal class AppRepositoryCalling4(private val receiver: Any) : (String, JsonElement) -> Boolean {
    override fun invoke(p1: String, p2: JsonElement): Boolean {
        return (receiver as Signaling).send(p1, p2)
    }
}
