/*
 * Turns a per-item key function into a lookup by grid index.
 */
package ru.zenronor.android

class GifItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key.invoke(items[index])
    }
}
