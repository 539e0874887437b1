/*
 * Immutable editor screen snapshot; defaults mean no presets, not loading, not busy.
 */
package ru.zenronor.android

data class ProfileEditorState(
    val presets: List<AvatarPreset> = emptyList(),
    val loading: Boolean = false,
    val busy: Boolean = false,
    val error: String = "",
)
