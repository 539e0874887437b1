/*
 * Serializable verification receipt; absent timing fields decode to 900 and 60.
 */
package ru.zenronor.android

import kotlinx.serialization.Serializable

@Serializable
data class EmailReceipt(
    val verificationId: String, val email: String,
    val expiresIn: Int = 900, val resendAfter: Int = 60,
)
