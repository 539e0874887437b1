/*
 * Serializable record of a group's playback state, with a validity check and a way to project the
 * playback position forward in time.
 */
package ru.zenronor.android

import kotlinx.serialization.Serializable

@Serializable
data class WatchSnapshot(
    val groupId: String,
    val videoId: String = "",
    val position: Double = 0.0,
    val playing: Boolean = false,
    val revision: Long = 0,
    val updatedBy: String = "",
    val serverTime: Long = 0,
) {
    // A snapshot is valid with a finite, non-negative position, a non-negative revision
    // and either no video or an 11-character video id.
    val valid: Boolean
        get() = position.isFinite() && position >= 0 && revision >= 0 &&
            (videoId.isEmpty() || videoId.matches(Regex("[A-Za-z0-9_-]{11}")))

    /**
     * Position advances only while playing, and negative elapsed time counts as zero: from
     * position 10.0, elapsed 5.0 gives 15.0 and elapsed -3.0 gives 10.0.
     */
    fun positionAt(elapsedSeconds: Double): Double = position + if (playing) elapsedSeconds.coerceAtLeast(0.0) else 0.0
}
