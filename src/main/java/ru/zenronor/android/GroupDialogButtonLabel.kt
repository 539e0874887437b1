/*
 * Draws the group dialog's destructive-action label in the theme's error colour, with the
 * delete-group text for owners and the leave-group text for everyone else.
 */
package ru.zenronor.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class GroupDialogButtonLabel(val owner: Boolean) {
    @Composable
    operator fun invoke(textButton: RowScope) {
        Text(
            if (owner) "Удалить группу" else "Покинуть группу",
            color = MaterialTheme.colorScheme.error,
        )
    }
}
