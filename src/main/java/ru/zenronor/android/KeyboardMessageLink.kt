/*
 * A url together with the start and end offsets it spans in text.
 */
package ru.zenronor.android

data class KeyboardMessageLink(val start: Int, val end: Int, val url: String)
