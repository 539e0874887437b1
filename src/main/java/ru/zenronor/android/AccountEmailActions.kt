/*
 * Calls the server's profile e-mail endpoints for one fixed identity: reads the bound address,
 * starts binding a new one with the current password, confirms the emailed code and resends it.
 * As in ProfileAvatarActions, each call compares the live identity from currentIdentity with the
 * captured one before and after the request, and aborts with CancellationException if they differ.
 */
package ru.zenronor.android

import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonElement

class AccountEmailActions(
    private val api: APIClient,
    val identity: ProfileIdentity,
    private val currentIdentity: () -> ProfileIdentity?,
) {
    private fun checkCurrent() {
        if (currentIdentity() != identity) throw CancellationException("Account changed")
    }

    private suspend inline fun <reified T> call(path: String, method: String, body: JsonElement? = null): T {
        checkCurrent()
        val value = wireJson.decodeFromString<T>(api.raw(path, method, body))
        checkCurrent()
        return value
    }

    suspend fun info(): PrivateEmail = call("/api/profile/email", "GET")

    // The body is the one registration sends: the trimmed address and the current password.
    suspend fun begin(email: String, password: String): EmailReceipt =
        call("/api/profile/email", "POST", emailRegistrationBody(email, password))

    suspend fun confirm(receipt: EmailReceipt, code: String): PrivateEmail =
        call("/api/profile/email/confirm", "POST", obj("verificationId" to receipt.verificationId, "code" to code))

    suspend fun resend(receipt: EmailReceipt): EmailReceipt =
        call("/api/profile/email/resend", "POST", obj("verificationId" to receipt.verificationId))
}
