/*
 * Result of a password reset request, decodable via kotlinx.serialization.
 */
package ru.zenronor.android

import kotlinx.serialization.Serializable

/**
 * A missing ok field decodes as false.
 */
@Serializable
data class PasswordResetResult(
    val ok: Boolean = false,
)
