/*
 * Serializable record holding a server string, a token and a User.
 */
package ru.zenronor.android

import kotlinx.serialization.Serializable

@Serializable
data class Session(val server: String, val token: String, val user: User)
