/*
 * Key function that returns null for every item, whatever it is.
 */
package ru.zenronor.android

object NullItemKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        return null
    }
}
