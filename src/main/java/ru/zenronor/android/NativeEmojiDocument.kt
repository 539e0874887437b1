/*
 * Serializable emoji document: a format version plus its list of emoji entries.
 */
package ru.zenronor.android

import kotlinx.serialization.Serializable

@Serializable data class NativeEmojiDocument(val formatVersion: Int, val items: List<NativeEmojiEntry>)
