/*
 * Serializable GIF record needing id, title and previewURL, while remoteURL and slug default to
 * null and size to zero.
 */
package ru.zenronor.android

import kotlinx.serialization.Serializable

@Serializable
data class NativeGIF(
    val id: String,
    val title: String,
    val previewURL: String,
    val remoteURL: String? = null,
    val slug: String? = null,
    val size: Long = 0,
)
