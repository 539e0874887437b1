/*
 * Serializable data record in which every field except the three identifiers has a default, so
 * decoded input may omit those fields.
 */
package ru.zenronor.android

import kotlinx.serialization.Serializable

/**
 * id, userId and peerId have no defaults, so decoding fails whenever any of them is missing.
 */
@Serializable
data class Message(
    val id: Long,
    val userId: String,
    val peerId: String,
    val text: String = "",
    val createdAt: String = "",
    val deleted: Boolean = false,
    val edited: Boolean = false,
    val attachments: List<Attachment> = emptyList(),
    val callEvent: String = "",
    val callDuration: Long = 0L,
    val replyTo: Long = 0L,
    val pinned: Boolean = false,
    val reactions: List<MessageReaction> = emptyList(),
    val clientNonce: String = "",
)
