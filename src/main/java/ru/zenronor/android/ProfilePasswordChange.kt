/*
 * Validates a password change and returns the message of the first failing check in the listed
 * order, or null when all checks pass; the constant is the notice shown after success.
 */
package ru.zenronor.android

const val passwordChangedNotice = "Пароль изменён. Все прежние сеансы завершены. Войдите с новым паролем."
fun passwordChangeError(current: String, password: String, repeated: String) = when {
    current.isEmpty() -> "Введите текущий пароль"
    !validRecoveryPassword(password) -> "Новый пароль должен содержать от 8 символов и не больше 512 байт UTF-8"
    password != repeated -> "Пароли не совпадают"
    current == password -> "Новый пароль должен отличаться от текущего"
    else -> null
}
