/*
 * Holds the server's call state in serializable form. Absent optional fields fall back to empty
 * values or zero, and peer treats a non-empty groupId as marking a group call.
 */
package ru.zenronor.android

import kotlinx.serialization.Serializable

/** Серверное состояние звонка. */
@Serializable
data class ServerCall(
    val id: String,
    val from: String,
    val to: String,
    val state: String,
    val groupId: String = "",
    val members: List<User> = emptyList(),
    val invited: List<String> = emptyList(),
    val startedAt: String = "",
    val invitationId: String = "",
    val invitationExpires: Long = 0,
) {
    /** Для группового звонка — groupId, иначе — другая сторона звонка относительно [me]. */
    fun peer(me: String): String = if (groupId.isEmpty()) {
        // Returns to only when me equals from; otherwise it returns from, even when me matches
        // neither side.
        if (from == me) to else from
    } else groupId
}
