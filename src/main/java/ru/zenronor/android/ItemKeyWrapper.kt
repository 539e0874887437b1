/*
 * Turns a per-message key function into a key lookup by index over a fixed list.
 */
package ru.zenronor.android

internal class ItemKeyWrapper(
    private val key: Function1<Message, Any>,
    private val items: List<Message>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
