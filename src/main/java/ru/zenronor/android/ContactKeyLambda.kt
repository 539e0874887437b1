/*
 * Applies the key function to the contact at the given index, and indices outside items throw.
 */
package ru.zenronor.android

// Maps a contact index to the key of the contact at that position.
class ContactKeyLambda<T>(val key: (T) -> Any?, val items: List<T>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
