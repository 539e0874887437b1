/*
 * Password-reset helpers: a length check for the new password, and the request body pairing the
 * receipt's verificationId with the code and password.
 */
package ru.zenronor.android

import kotlinx.serialization.json.JsonObject

const val recoveryNotice = "Если адрес привязан к подтверждённой почте, мы отправим код."

/**
 * At least 8 code points, so a surrogate pair counts once, and at most 512 UTF-8 bytes.
 */
fun validRecoveryPassword(password: String): Boolean =
    password.codePointCount(0, password.length) >= 8 &&
        password.toByteArray().size <= 512

fun resetConfirmationBody(
    receipt: EmailReceipt,
    code: String,
    password: String,
): JsonObject = obj(
    "verificationId" to receipt.verificationId,
    "code" to code,
    "password" to password,
)
