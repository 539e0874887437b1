/*
 * Serializable ledger state: the pending offer and closed keys' reuse times.
 */
package ru.zenronor.android

import kotlinx.serialization.Serializable

@Serializable
data class IncomingCallMemory(
    val offer: IncomingCallOffer? = null,
    val closed: Map<String, Long> = emptyMap()
)
