/*
 * Builds the JSON body for email registration and checks the format of emailed codes.
 */
package ru.zenronor.android

import kotlinx.serialization.json.JsonObject

internal fun emailRegistrationBody(
    email: String,
    password: String,
): JsonObject = obj(
    "email" to email.trim(),
    "password" to password,
)

/**
 * The whole string must be exactly six ASCII digits, so "12345" and " 123456" fail.
 */
internal fun validEmailCode(code: String): Boolean = Regex("[0-9]{6}").matches(code)
