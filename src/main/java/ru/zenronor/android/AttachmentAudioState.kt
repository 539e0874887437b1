package ru.zenronor.android

/**
 * Presentation state of attachment audio playback.
 *
 * @param loading Whether the file is loading or preparing.
 * @param playing Whether playback is active.
 * @param error Whether the last load or playback attempt failed.
 **/
internal data class AttachmentAudioState(
    val loading: Boolean = false,
    val playing: Boolean = false,
    val error: Boolean = false,
)
