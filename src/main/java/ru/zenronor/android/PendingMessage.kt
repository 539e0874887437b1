/*
 * Serializable message data for a peer, carrying text and attachment strings.
 */
package ru.zenronor.android

import java.util.UUID
import kotlinx.serialization.Serializable

@Serializable
data class PendingMessage(
    val peerId: String,
    val text: String,
    val attachments: List<String>,
    val nonce: String = UUID.randomUUID().toString(),
    val replyTo: Long = 0,
)
