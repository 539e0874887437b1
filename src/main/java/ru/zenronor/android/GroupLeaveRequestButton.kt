/*
 * Shows a text button inside a lazy list item that sets the shared leave flag to true when
 * pressed, so whoever holds that state can react.
 */
package ru.zenronor.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class GroupLeaveRequestButton(val leave: MutableState<Boolean>, val owner: Boolean) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Pressing only flips the flag and opens nothing itself.
        val onClick = remember { { leave.value = true } }
        TextButton(onClick) { GroupDialogButtonLabel(owner)(this) }
    }
}
