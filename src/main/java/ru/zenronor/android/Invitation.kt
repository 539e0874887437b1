/*
 * A serializable invitation whose target is its groupId when that is set, otherwise its own id.
 */
package ru.zenronor.android

import kotlinx.serialization.Serializable

@Serializable data class Invitation(
    val id: String,
    val name: String = "",
    val inviter: User? = null,
    val created: Long = 0,
    val groupId: String = "",
) { val target: String get() = if (groupId.isEmpty()) id else groupId }
