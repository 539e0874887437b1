/*
 * Holds a serializable contact whose user property rebuilds a User from it, dropping status.
 */
package ru.zenronor.android

import kotlinx.serialization.Serializable

@Serializable
data class Contact(val id: String, val name: String, val username: String, val avatar: String = "", val status: String) {
    val user get() = User(id, name, username, avatar)
}
