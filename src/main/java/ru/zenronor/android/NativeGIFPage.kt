/*
 * One page of GIF results; nextOffset defaults to -1.
 */
package ru.zenronor.android

import kotlinx.serialization.Serializable

@Serializable
data class NativeGIFPage(val items: List<NativeGIF>, val nextOffset: Int = -1)
