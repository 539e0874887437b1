/*
 * Serializable user record; the avatar field may be omitted and gets a default.
 */
package ru.zenronor.android

import kotlinx.serialization.Serializable

@Serializable
data class User(val id: String, val name: String, val username: String, val avatar: String = "")
