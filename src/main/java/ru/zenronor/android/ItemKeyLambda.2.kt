/*
 * Turns a per-item key function into an index lookup, and indices outside items throw.
 */
package ru.zenronor.android

// Maps an item index to the key of the item at that position.
class ItemKeyLambda<T>(val key: (T) -> Any?, val items: List<T>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
