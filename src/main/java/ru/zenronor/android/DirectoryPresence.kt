/*
 * Presence states, each carrying its display title as a string.
 */
package ru.zenronor.android

internal enum class DirectoryPresence(val title: String) { ONLINE("В сети"), DND("Не беспокоить"), OFFLINE("Не в сети") }
