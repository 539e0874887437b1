/*
 * Gives null as the content type for every item and ignores its value.
 */
package ru.zenronor.android

// Default content type: every item has none.
private object NullContentType2 : (Any?) -> Nothing? {
            override fun invoke(item: Any?) = null
        }
