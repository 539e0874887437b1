/*
 * Fetches email capabilities from the validated server, stores them and enables password recovery;
 * on failure it stores defaults and disables recovery.
 */
package ru.zenronor.android

private suspend fun AppRepository.loadEmailCapabilities(server: String, operation: Int) {
    try {
        val base = validatedServer(server)
        val body = APIClient(base).raw("/api/auth/capabilities", "GET", null)
        val capabilities = wireJson.decodeFromString(EmailCapabilities.serializer(), body)
        if (operation != capabilitiesGeneration || state.value.session != null) return
        update {
            it.copy(emailCapabilities = capabilities)
        }
        // Recovery needs both flags: passwordReset true with emailDeliveryAvailable false yields
        // false.
        passwordRecovery.availability(
            base,
            capabilities.passwordReset && capabilities.emailDeliveryAvailable
        )
    } catch (exception: Exception) {
        if (operation != capabilitiesGeneration || state.value.session != null) return
        update {
            it.copy(emailCapabilities = EmailCapabilities())
        }
        // Validation can throw again here, so runCatching keeps the fallback from failing.
        runCatching {
            passwordRecovery.availability(validatedServer(server), false)
        }
    }
}
