/*
 * Function object that ignores its argument and always returns null.
 */
package ru.zenronor.android

object ItemsKeyLambda : (kotlin.Any?) -> kotlin.Nothing? {
    override operator fun invoke(item: kotlin.Any?): kotlin.Nothing? = null
}
