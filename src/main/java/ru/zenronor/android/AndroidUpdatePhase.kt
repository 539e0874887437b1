/*
 * The steps of the Android update flow, from idle through checking, download and verification to
 * the system installer, plus the check outcomes and an error step.
 */
package ru.zenronor.android

enum class AndroidUpdatePhase {
    IDLE,
    CHECKING,
    AVAILABLE,
    CURRENT,
    UNPUBLISHED,
    INCOMPATIBLE,
    DOWNLOADING,
    VERIFYING,
    READY,
    INSTALLER,
    ERROR,
}
