/*
 * Draws the back arrow in the theme's primary colour, with backLabel as its content description.
 * The auto-mirrored icon flips in right-to-left layouts.
 */
package ru.zenronor.android

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

internal class ChatBackIcon(private val backLabel: String) {
    @Composable
    operator fun invoke() {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            backLabel,
            tint = MaterialTheme.colorScheme.primary,
        )
    }
}
