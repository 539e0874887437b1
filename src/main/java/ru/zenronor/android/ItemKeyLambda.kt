/*
 * Maps a list index to the key computed for that item.
 */
package ru.zenronor.android

// Maps an item index to the key of the item at that position.
class ItemKeyLambda<T>(val key: (T) -> Any?, val items: List<T>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
