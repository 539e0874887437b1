package ru.zenronor.android

import kotlinx.serialization.Serializable

/**
 * One aggregated reaction on a message.
 *
 * `users` may be empty.
 */
@Serializable
data class MessageReaction(
    val emoji: String,
    val users: List<String> = emptyList(),
)
