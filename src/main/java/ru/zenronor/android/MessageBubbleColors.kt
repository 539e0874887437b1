/*
 * Holds three Compose colors (container, content and secondary) as one value compared by content.
 */
package ru.zenronor.android

import androidx.compose.ui.graphics.Color

data class MessageBubbleColors(val container: Color, val content: Color, val secondary: Color)
