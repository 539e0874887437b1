package ru.zenronor.android

import kotlinx.serialization.Serializable

/** A server call paired with the revision it belongs to. */
@Serializable
data class Elsewhere(val call: ServerCall, val revision: Long)
