/*
 * Immutable snapshot of the Android update flow: phase, release manifest, received count, message
 * and two display flags. busy is true only in CHECKING, DOWNLOADING, VERIFYING or INSTALLER.
 */
package ru.zenronor.android

data class AndroidUpdateState(
    val phase: AndroidUpdatePhase = AndroidUpdatePhase.IDLE,
    val release: AndroidUpdateManifest? = null,
    val received: Long = 0,
    val message: String = "",
    val visible: Boolean = false,
    val prompt: Boolean = false
) {
    val busy: Boolean
        get() = phase in setOf(
            AndroidUpdatePhase.CHECKING,
            AndroidUpdatePhase.DOWNLOADING,
            AndroidUpdatePhase.VERIFYING,
            AndroidUpdatePhase.INSTALLER
        )
}
