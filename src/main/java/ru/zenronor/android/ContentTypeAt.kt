/*
 * Turns a per-item content-type function into one that takes a list index, so items[index] decides
 * the type.
 */
package ru.zenronor.android

// Content type of the item at the given index.
private class ContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
