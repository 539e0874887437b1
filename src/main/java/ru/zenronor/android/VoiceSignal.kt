/*
 * Reports silence once zero peaks have lasted 3000 ms; any other peak, including null, restarts
 * the count.
 */
package ru.zenronor.android

class VoiceSignal {
    private var silentSince: Long? = null

    fun silent(now: Long, peak: Int?): Boolean {
        if (peak != 0) {
            silentSince = null
            return false
        }
        val started = silentSince ?: now.also { silentSince = it }
        return now - started >= 3_000
    }
}
