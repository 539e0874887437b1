/*
 * A shared singleton function that ignores its argument and always returns null.
 */
package ru.zenronor.android

// Default item key: no explicit key for any item.
object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
