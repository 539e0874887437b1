/*
 * Shows as text the names of the other call members, leaving out the signed-in session user.
 */
package ru.zenronor.android

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class OtherMembersText(private val state: AppState) {
    @Composable
    operator fun invoke() {
        // Matching by id keeps members who share the user's name, and joinToString separates names
        // with a comma and space.
        val names = state.elsewhere?.call?.members.orEmpty().filter { it.id != state.session?.user?.id }.map { it.name }.joinToString()
        Text(names)
    }
}
