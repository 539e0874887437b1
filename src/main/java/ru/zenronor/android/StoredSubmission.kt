/*
 * Serializable text, URI strings and a PendingMessage, with creation time defaulting to now in
 * epoch milliseconds.
 */
package ru.zenronor.android

import kotlinx.serialization.Serializable

@Serializable
data class StoredSubmission(
    val text: String,
    val uris: List<String>,
    val message: PendingMessage,
    val created: Long = System.currentTimeMillis(),
)
