/*
 * A shared singleton that ignores the item and always returns null.
 */
package ru.zenronor.android

// Default content type: the same (null) type for every item.
object NullItemContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
