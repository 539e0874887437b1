/*
 * Pairs two flags, incoming and notify, as one value compared by content.
 */
package ru.zenronor.android

data class MessageEventDecision(val incoming: Boolean, val notify: Boolean)
