/*
 * Immutable group record with members, owner, admin ids and current call participants.
 */
package ru.zenronor.android

import kotlinx.serialization.Serializable

/**
 * Every field except id and name has a default, so decoding input that omits them still succeeds.
 */
@Serializable
data class Group(
    val id: String,
    val name: String,
    val members: List<User> = emptyList(),
    val ownerId: String = "",
    val adminIds: List<String> = emptyList(),
    val avatar: String = "",
    val updated: String = "",
    val callId: String = "",
    val callMembers: List<User> = emptyList()
)
