/*
 * Function object that returns null for every item, so no key is given.
 */
package ru.zenronor.android

object ChatItemsDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}
