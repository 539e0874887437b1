/*
 * Holds GIF search state; empty means idle, no error and no items; nextOffset -1 means no further
 * page.
 */
package ru.zenronor.android

data class GIFSearchState(
    val query: String = "",
    val items: List<NativeGIF> = emptyList(),
    val nextOffset: Int = -1,
    val loading: Boolean = false,
    val error: String = "",
    val failedOffset: Int? = null,
    val attribution: String = "GIF"
) { val empty: Boolean get() = loading.not() && error.isEmpty() && items.isEmpty() }
