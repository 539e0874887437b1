/*
 * Shows as text the names of the other call members, leaving out the signed-in session user.
 */
package ru.zenronor.android

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

private class OtherMembersText(private val state: AppState) : @Composable (Composer, Int) -> Unit {
    @Composable
    override fun invoke(composer: Composer, changed: Int) {
        // Matching by id keeps members who share the user's name, and joinToString separates names
        // with a comma and space.
        val names = state.elsewhere.call.members.filter { it.id != state.session.user.id }.map { it.name }.joinToString()
        Text(names)
    }
}
