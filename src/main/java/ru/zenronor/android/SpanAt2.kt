/*
 * Turns a per-item span function into one that takes an index and passes the span scope through
 * unchanged.
 */
package ru.zenronor.android

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

// Span of the item at the given index.
private class SpanAt2(
    private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    private val items: List<Any?>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The index must fall inside items or the list lookup throws.
     */
    override fun invoke(spanScope: LazyGridItemSpanScope, index: Int) = span(spanScope, items[index])
}
