/*
 * Immutable state of a group being created, holding member ids plus busy, error and completion
 * flags.
 */
package ru.zenronor.android

data class GroupCreationDraft(
    val active: Boolean = false,
    val name: String = "",
    val members: List<String> = emptyList(),
    val busy: Boolean = false,
    val error: String = "",
    val completed: Boolean = false
)
