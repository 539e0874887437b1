/*
 * Serializable wrapper holding a single ticket string.
 */
package ru.zenronor.android

import kotlinx.serialization.Serializable

@Serializable
data class Ticket(val ticket: String)
