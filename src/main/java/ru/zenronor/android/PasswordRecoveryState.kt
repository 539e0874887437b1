/*
 * Immutable snapshot of password recovery progress, including busy and error flags and millisecond
 * deadlines.
 */
package ru.zenronor.android

/**
 * All-default construction yields an inactive, empty starting state.
 */
data class PasswordRecoveryState(
    val active: Boolean = false,
    val server: String = "",
    val available: Boolean = false,
    val receipt: EmailReceipt? = null,
    val busy: Boolean = false,
    val error: String = "",
    val resendAtMillis: Long = 0,
    val expiresAtMillis: Long = 0,
    val retryAtMillis: Long = 0,
    val completedEmail: String = "",
    val completion: Long = 0,
)
