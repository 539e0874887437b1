/*
 * Grid item with a button that asks the model for the next results by calling model::more.
 */
package ru.zenronor.android

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class MoreItem(
    private val model: GIFSearchModel,
    private val results: State<GIFSearchState>,
    private val sending: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(itemScope: LazyGridItemScope) {
        // Uses the same enable rule as the error item's retry: no load running and no GIF being
        // sent.
        TextButton(
            onClick = model::more,
            enabled = !results.value.loading && !sending.value
        ) { Text("Показать ещё") }
    }
}
