/*
 * Serializable record of a queued outgoing message: text and attachment URIs for a peer, plus
 * upload results, progress, sending flag and error, with createdAt taken at construction.
 */
package ru.zenronor.android

import kotlinx.serialization.Serializable

@Serializable
data class OutgoingMessage(
    val id: String,
    val peer: String,
    val text: String,
    val uris: List<String>,
    val replyTo: Long = 0,
    val createdAt: Long = System.currentTimeMillis(),
    val uploaded: List<String> = emptyList(),
    val localUris: List<String> = emptyList(),
    val uploadedAt: Long = 0,
    val progress: Int = 0,
    val sending: Boolean = false,
    val error: String = "",
)
