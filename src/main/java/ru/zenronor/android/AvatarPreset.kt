/*
 * Serializable avatar choice carrying an id, a display name and an avatar value.
 */
package ru.zenronor.android

import kotlinx.serialization.Serializable

@Serializable
data class AvatarPreset(
    val id: String,
    val name: String,
    val avatar: String
)
