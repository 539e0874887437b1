/*
 * Immutable state whose defaults mean no identity, not loading, unavailable, idle, and an empty
 * error.
 */
package ru.zenronor.android

data class ProfilePasswordState(val identity: ProfileIdentity? = null, val loading: Boolean = false, val available: Boolean = false, val busy: Boolean = false, val error: String = "")
