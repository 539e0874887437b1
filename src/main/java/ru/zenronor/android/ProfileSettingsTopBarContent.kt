/*
 * Renders a Material 3 top app bar with the title "Настройки" and a close button that calls
 * onClose. The class holds no state of its own, and callers draw the bar by invoking an instance
 * like a composable function.
 */
package ru.zenronor.android

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable

/**
 * The opt-in is required because TopAppBar is marked experimental in Material 3.
 */
@OptIn(ExperimentalMaterial3Api::class)
internal class ProfileSettingsTopBarContent(
    private val onClose: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        TopAppBar(
            title = { Text("Настройки") },
            navigationIcon = { IconButton(onClick = onClose) { Icon(Icons.Default.Close, "Закрыть") } },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background),
        )
    }
}
