/*
 * A serializable response holding a user id and a list of users.
 */
package ru.zenronor.android

import kotlinx.serialization.Serializable

@Serializable data class MeResponse(val userId: String, val users: List<User>)
