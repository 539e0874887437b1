/*
 * Grid item shown when a GIF search fails. It prints the error text from the current search state
 * in the theme's error colour, with a button under it that calls retry on the model.
 */
package ru.zenronor.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class ErrorItem(
    private val model: GIFSearchModel,
    private val results: State<GIFSearchState>,
    private val sending: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(itemScope: LazyGridItemScope) {
        // The column fills the row width and centres its children, so the message and button sit
        // in the middle of the cell.
        Column(
            modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(results.value.error, color = MaterialTheme.colorScheme.error)
            // Disabled while a load is running or a GIF is being sent, so a retry never starts on
            // top of either.
            TextButton(
                onClick = model::retry,
                enabled = !results.value.loading && !sending.value
            ) { Text("Повторить") }
        }
    }
}
