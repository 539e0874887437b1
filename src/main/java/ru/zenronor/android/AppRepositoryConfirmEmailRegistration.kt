/*
 * Posts the verification code for an email registration and passes the decoded response to
 * acceptAuthentication if the attempt is still current.
 */
package ru.zenronor.android

private suspend fun AppRepository.confirmEmailRegistration(
    server: String,
    receipt: EmailReceipt,
    code: String,
    operation: Int,
) {
    try {
        val body = APIClient(server).raw(
            "/api/register/confirm",
            "POST",
            obj("verificationId" to receipt.verificationId, "code" to code)
        )
        val response = wireJson.decodeFromString(AuthResponse.serializer(), body)
        // A newer authentication attempt or an existing session wins over this result.
        if (operation != authenticationGeneration || state.value.session != null) return
        acceptAuthentication(server, response)
    } catch (exception: Exception) {
        // Errors from a superseded attempt are dropped so they don't overwrite newer status.
        if (operation == authenticationGeneration) {
            error(exception.message ?: "Не удалось подтвердить код")
        }
    } finally {
        // Also runs after the early return, so a current attempt always clears loading and
        // a superseded one leaves it alone.
        if (operation == authenticationGeneration) {
            update { it.copy(loading = false) }
        }
    }
}
