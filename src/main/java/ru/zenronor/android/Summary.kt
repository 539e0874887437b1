/*
 * Serializable per-peer record; omitted fields default to no last message and zero values.
 */
package ru.zenronor.android

import kotlinx.serialization.Serializable

@Serializable
data class Summary(
    val peerId: String,
    val lastMessage: Message? = null,
    val unread: Int = 0,
    val deletedThrough: Long = 0,
)
