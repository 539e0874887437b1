/*
 * Bundles a text color and a background color as one value.
 */
package ru.zenronor.android

import androidx.compose.ui.graphics.Color

data class MessageLinkFocusColors(val text: Color, val background: Color)
