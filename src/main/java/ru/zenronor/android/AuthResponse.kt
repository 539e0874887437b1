/*
 * Serializable pairing of an auth token with its user, decoded as one response.
 */
package ru.zenronor.android

import kotlinx.serialization.Serializable

@Serializable
data class AuthResponse(
    val token: String,
    val user: User
)
