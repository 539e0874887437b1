/*
 * Defines three fixed voice gesture values; declaration order sets each ordinal.
 */
package ru.zenronor.android

enum class VoiceGesture {
    HOLD,
    LOCK,
    CANCEL,
}
