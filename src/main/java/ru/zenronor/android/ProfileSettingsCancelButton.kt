/*
 * Holds a cancel text button whose click only clears the shared logout flag.
 */
package ru.zenronor.android

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class ProfileSettingsCancelButton(private val logout: MutableState<Boolean>) {
    @Composable
    operator fun invoke() {
        TextButton(
            onClick = remember {
            {
                // Setting the flag to false is the cancel's only effect, so it calls no repository
                // and no close callback.
                logout.value = false
            }
        }
        ) {
            ProfileSettingsCancelLabel()
        }
    }
}
