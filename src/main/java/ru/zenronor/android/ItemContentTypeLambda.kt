/*
 * Maps a list index to the content type computed for that item.
 */
package ru.zenronor.android

// Maps an item index to the content type of the item at that position.
class ItemContentTypeLambda<T>(
    val contentType: (T) -> Any?,
    val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
