/*
 * Resends the registration email for a pending receipt and stores the server's replacement
 * receipt, checking the caller's authentication generation before every state write.
 */
package ru.zenronor.android

internal suspend fun AppRepository.resendRegistration(
    server: String,
    receipt: EmailReceipt,
    generation: Int,
) {
    // State changes apply only while no newer authentication attempt has started.
    try {
        val client = APIClient(server)
        // A failure to decode the raw response also lands in the catch below.
        val response = wireJson.decodeFromString(
            EmailReceipt.serializer(),
            client.raw(
                "/api/register/resend",
                "POST",
                obj("verificationId" to receipt.verificationId),
            ),
        )
        if (generation == authenticationGeneration) {
            update {
                it.copy(
                    registrationReceipt = response,
                    registrationReceiptRevision = it.registrationReceiptRevision + 1,
                )
            }
        }
    } catch (exception: Exception) {
        if (generation == authenticationGeneration) {
            error(exception.message ?: "Не удалось отправить письмо повторно")
        }
    } finally {
        // Clears loading after success or failure alike, unless a newer attempt now owns the
        // state.
        if (generation == authenticationGeneration) {
            update { it.copy(loading = false) }
        }
    }
}
