/*
 * Function object that ignores its argument and always returns null.
 */
package ru.zenronor.android

object ItemsKeyLambda : (Any?) -> Nothing? {
    override operator fun invoke(item: Any?): Nothing? = null
}
