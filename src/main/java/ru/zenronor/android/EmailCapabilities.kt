package ru.zenronor.android

import kotlinx.serialization.Serializable

/** Which email account features are available; each defaults to off. */
@Serializable
data class EmailCapabilities(
    val emailRegistration: Boolean = false,
    val emailDeliveryAvailable: Boolean = false,
    val passwordReset: Boolean = false,
    val profilePasswordChange: Boolean = false,
)
