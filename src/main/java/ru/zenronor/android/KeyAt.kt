/*
 * Turns a key function over items into one that takes a list index instead.
 */
package ru.zenronor.android

// Key of the item at the given index.
private class KeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
