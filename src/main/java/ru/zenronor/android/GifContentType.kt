/*
 * Turns a per-item content-type function into a lookup by grid index into items.
 */
package ru.zenronor.android

class GifContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
