/*
 * Gives null as the content type for any item, whatever it holds.
 */
package ru.zenronor.android

// Default content type: every item has none.
internal object NullContentType : (Any?) -> Nothing? {
            override fun invoke(item: Any?) = null
        }
