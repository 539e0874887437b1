/*
 * Maps a list index to the key function's result for the item there.
 */
package ru.zenronor.android

class ChatItemKeyMapper(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
