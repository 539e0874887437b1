/*
 * Holds the snapshot together with the time it was received, so that position() can extrapolate
 * playback from the nanoseconds elapsed since then.
 */
package ru.zenronor.android

data class WatchTogetherState(
    val snapshot: WatchSnapshot? = null,
    val received: Long = System.nanoTime(),
    val busy: Boolean = false,
    val loading: Boolean = true,
    val error: String = "",
) {
    fun position(now: Long = System.nanoTime()): Double =
        snapshot?.positionAt((now - received).coerceAtLeast(0) / 1_000_000_000.0) ?: 0.0
}
