/*
 * Builds the app's dark Material 3 theme from one fixed colour scheme and rounded shapes in four
 * sizes, plus helpers that pick message bubble and focused-link colours. ZenronorTheme hands both
 * to MaterialTheme, and the helpers read whichever ColorScheme they are called on.
 */
package ru.zenronor.android

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Secondary repeats the primary roles, surfaceContainer equals surface and surfaceContainerHighest
 * equals surfaceVariant, so components using either role look identical.
 */
val ZenronorColors = darkColorScheme(
    primary = Color(0xFF87BAFF),
    onPrimary = Color(0xFF102035),
    primaryContainer = Color(0xFF263B55),
    onPrimaryContainer = Color(0xFFD6E7FF),
    secondary = Color(0xFF87BAFF),
    onSecondary = Color(0xFF102035),
    secondaryContainer = Color(0xFF263B55),
    onSecondaryContainer = Color(0xFFD6E7FF),
    tertiary = Color(0xFF83D3A6),
    onTertiary = Color(0xFF082417),
    tertiaryContainer = Color(0xFF1D4933),
    onTertiaryContainer = Color(0xFFB8F3CE),
    background = Color(0xFF11151C),
    onBackground = Color(0xFFEEF0F6),
    surface = Color(0xFF1B2430),
    onSurface = Color(0xFFEEF0F6),
    surfaceVariant = Color(0xFF2A3441),
    onSurfaceVariant = Color(0xFFAFBACB),
    error = Color(0xFFFF8798),
    onError = Color(0xFF3E0013),
    outline = Color(0xFF627083),
    outlineVariant = Color(0xFF35404F),
    surfaceContainer = Color(0xFF1B2430),
    surfaceContainerHigh = Color(0xFF252F3D),
    surfaceContainerHighest = Color(0xFF2A3441),
    surfaceContainerLow = Color(0xFF171F29)
)

@Composable
fun ZenronorTheme(content: @Composable () -> Unit) {
    // Shapes not given here, such as extraSmall, keep the Material defaults.
    MaterialTheme(
        colorScheme = ZenronorColors,
        shapes = Shapes(
            small = RoundedCornerShape(10.dp),
            medium = RoundedCornerShape(16.dp),
            large = RoundedCornerShape(22.dp),
            extraLarge = RoundedCornerShape(28.dp)
        ),
        content = content
    )
}

/**
 * Own bubbles pass primary, then onPrimary twice; others pass surface, onSurface and
 * onSurfaceVariant.
 */
fun ColorScheme.messageBubbleColors(own: Boolean): MessageBubbleColors =
    if (own) MessageBubbleColors(primary, onPrimary, onPrimary)
    else MessageBubbleColors(surface, onSurface, onSurfaceVariant)

/**
 * Infers the bubble from the content colour: onPrimary marks an own bubble, so the focus
 * background is primary; any other colour, for example onSurface, gets surface.
 */
fun ColorScheme.focusedMessageLinkColors(content: Color): MessageLinkFocusColors =
    MessageLinkFocusColors(if (content == onPrimary) primary else surface, content)

/** Container colour of destructive buttons, such as ending a call on a linked device. */
val Danger = Color(0xFFC9405A)
