/*
 * Maps a list index to the content type of its message, using the captured list.
 */
package ru.zenronor.android

internal class ContentTypeWrapper(
    private val contentType: Function1<Message, Any?>,
    private val items: List<Message>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
