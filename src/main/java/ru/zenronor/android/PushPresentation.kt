/*
 * Data for one push notification, with call and invitation fields defaulting to empty strings or
 * zero so other types can omit them.
 */
package ru.zenronor.android

data class PushPresentation(
    val type: String,
    val peer: String,
    val title: String,
    val body: String,
    val callID: String = "",
    val lifetimeMillis: Long = 0,
    val invitationID: String = "",
    val expiresAt: Long = 0,
)
