/*
 * Immutable email screen snapshot whose defaults start loading, with no info or receipt.
 */
package ru.zenronor.android

data class ProfileEmailState(
    val info: PrivateEmail? = null,
    val receipt: EmailReceipt? = null,
    val revision: Long = 0L,
    val loading: Boolean = true,
    val busy: Boolean = false,
    val error: String = "",
)
