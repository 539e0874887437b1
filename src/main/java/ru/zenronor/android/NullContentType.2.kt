/*
 * Content-type function that gives every message a null type.
 */
package ru.zenronor.android

internal object NullContentType : Function1<Message, Nothing?> {
    override fun invoke(item: Message): Nothing? = null
}
