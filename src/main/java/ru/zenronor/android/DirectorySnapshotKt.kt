/*
 * Rebuilds the starting AppState from the secure store: an empty state when signed out, otherwise
 * the session plus any directory cached for it.
 */
@file:JvmName("DirectorySnapshotKt")

package ru.zenronor.android

import kotlinx.serialization.decodeFromString

internal fun restoreDirectory(secure: SecureStore): AppState {
    val session = secure.session() ?: return AppState()
    // A missing or undecodable snapshot becomes null, so every list starts empty.
    val restored = secure.get(DirectorySnapshot.key(session))?.let { text -> runCatching { wireJson.decodeFromString<DirectorySnapshot>(text) }.getOrNull() }
    return AppState(session = session, contacts = restored?.contacts.orEmpty(), groups = restored?.groups.orEmpty(), summaries = restored?.summaries.orEmpty(), histories = restored?.histories.orEmpty())
}
