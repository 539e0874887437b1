/*
 * Key function that returns null for every item, whatever it is.
 */
package ru.zenronor.android

// Default item key: no explicit key for any item.
object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
