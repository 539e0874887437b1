/*
 * Serializable emoji record with glyph, name, keywords and category, whose variants default to an
 * empty list when omitted.
 */
package ru.zenronor.android

import kotlinx.serialization.Serializable

@Serializable
data class NativeEmojiEntry(
    val glyph: String,
    val name: String,
    val keywords: String,
    val category: String,
    val variants: List<String> = emptyList(),
)
