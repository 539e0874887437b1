/*
 * Holds a query string with its start and end offsets.
 */
package ru.zenronor.android

data class MentionQuery(val start: Int, val end: Int, val query: String)
