/*
 * Blocks an update install during a call, transfer, recording, voice file, pending send or
 * loading.
 */
package ru.zenronor.android

fun androidUpdateInstallBlocked(state: AppState): Boolean =
    state.call != null ||
        state.transferring ||
        state.recording ||
        state.voiceFile != null ||
        state.sending.isNotEmpty() ||
        state.loading
