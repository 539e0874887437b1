/*
 * Serializable pairing of a Session with a device id string.
 */
package ru.zenronor.android

import kotlinx.serialization.Serializable

@Serializable
data class PendingUnregister(
    val session: Session,
    val deviceId: String,
)
