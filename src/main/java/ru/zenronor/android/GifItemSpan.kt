/*
 * Turns a per-item span function into the lazy grid's span callback, which is keyed by index, and
 * passes the span scope through unchanged.
 */
package ru.zenronor.android

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class GifItemSpan(
    private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    private val items: List<*>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(
        spanScope: LazyGridItemSpanScope,
        index: Int,
    ): GridItemSpan {
        return span.invoke(spanScope, items[index])
    }
}
