/*
 * Applies the content-type function to the contact at the given index, and indices outside items
 * throw.
 */
package ru.zenronor.android

// Maps a contact index to the content type of the contact at that position.
class ContactContentTypeLambda<T>(
    val contentType: (T) -> Any?,
    val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
