/*
 * Serializable record of one GIF send, carrying peer, replyTo, nonce and an optional attachment.
 */
package ru.zenronor.android

import kotlinx.serialization.Serializable

/**
 * created falls back to current epoch milliseconds when not given or absent from decoded input.
 */
@Serializable
data class GIFSubmission(
    val item: NativeGIF,
    val peer: String,
    val replyTo: Long,
    val nonce: String,
    val attachment: Attachment? = null,
    val created: Long = System.currentTimeMillis(),
)
