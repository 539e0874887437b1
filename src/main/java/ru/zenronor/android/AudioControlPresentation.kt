/*
 * Holds the label, checked flag, state and action text for an audio control.
 */
package ru.zenronor.android

data class AudioControlPresentation(
    val label: String,
    val checked: Boolean,
    val state: String,
    val action: String,
)
