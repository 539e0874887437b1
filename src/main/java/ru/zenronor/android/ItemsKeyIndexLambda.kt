/*
 * Turns a list index into a key by applying key to that item.
 */
package ru.zenronor.android

class ItemsKeyIndexLambda<T>(
    private val key: (T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any = key(items[index])
}
