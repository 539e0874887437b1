/*
 * Serializable user record; the avatar and profile detail fields may be omitted and get defaults.
 */
package ru.zenronor.android

import kotlinx.serialization.Serializable

@Serializable
data class User(val id: String, val name: String, val username: String, val avatar: String = "",
    // Profile details the mention dialog shows; the server may omit them.
    val email: String = "", val phone: String? = null, val role: String = "", val banned: Boolean = false)
