/*
 * Holds a logout text button. The click first runs onClose and then repo.logout, in that order,
 * and the lambda is remembered against both so it is rebuilt only when either changes.
 */
package ru.zenronor.android

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import kotlin.Unit

internal class ProfileSettingsLogoutButton(
    private val onClose: () -> Unit,
    private val repo: AppRepository
) {
    @Composable
    operator fun invoke() {
        TextButton(
            onClick = remember(onClose, repo) {
                {
                    onClose()
                    repo.logout()
                }
            }
        ) {
            ProfileSettingsLogoutLabel()
        }
    }
}
