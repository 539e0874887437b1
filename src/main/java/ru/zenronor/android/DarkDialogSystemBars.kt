/*
 * Forces light system bar icons for the Compose dialog that contains this view, looking up its
 * window after every composition.
 */
package ru.zenronor.android

import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat

@Composable
fun DarkDialogSystemBars() {
    val view = LocalView.current
    SideEffect {
        // Posting runs the lookup later on the UI thread, once the hierarchy is in place.
        view.post {
            var parent = view.parent
            // Walks up to the dialog's window provider, and outside a dialog nothing changes.
            while (parent != null && parent !is DialogWindowProvider) {
                parent = parent.parent
            }
            val window = (parent as? DialogWindowProvider)?.window ?: return@post
            WindowCompat.getInsetsController(window, view).apply {
                isAppearanceLightStatusBars = false
                isAppearanceLightNavigationBars = false
            }
        }
    }
}
