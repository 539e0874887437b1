/*
 * Serializable attachment metadata; remoteURL falls back to an empty string when absent.
 */
package ru.zenronor.android

import kotlinx.serialization.Serializable

@Serializable
data class Attachment(
    val id: String,
    val name: String,
    val mime: String,
    val size: Long,
    val remoteURL: String = ""
)
