/*
 * Turns a list index into the content type of the item at that index.
 */
package ru.zenronor.android

class ItemsContentTypeLambda<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
