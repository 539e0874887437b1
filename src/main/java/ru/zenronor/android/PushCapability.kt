/*
 * Serializable push flag; an input without an enabled field decodes as false through the default.
 */
package ru.zenronor.android

import kotlinx.serialization.Serializable

@Serializable
data class PushCapability(val enabled: Boolean = false)
