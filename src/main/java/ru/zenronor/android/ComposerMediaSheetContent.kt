/*
 * Renders a tall column with a two-tab row, one search field shared by both tabs, an optional
 * error line, and then either a filtered emoji grid or a paged GIF grid with an attribution line.
 * The caller owns all the state holders, including query, tab, sending, sent, error, emoji and
 * results. This class reads and writes them and passes them on to the cell, error and load-more
 * composables. While sending is true, the tabs and the field are disabled and a progress row
 * shows. The GIF results are only read here; retry and paging go through the model inside the
 * full-width footer items.
 */
package ru.zenronor.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

/** Content of the composer's media bottom sheet: an emoji tab and a GIF search tab. */
internal class ComposerMediaSheetContent(
    private val query: MutableState<String>,
    private val variations: MutableState<NativeEmojiEntry?>,
    private val repo: AppRepository,
    private val identity: ProfileIdentity,
    private val peer: String,
    private val onEmoji: (String) -> Unit,
    private val results: State<GIFSearchState>,
    private val sending: MutableState<Boolean>,
    private val sent: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val scope: CoroutineScope,
    private val replyTo: Long,
    private val onClose: () -> Unit,
    private val api: NativeGIFAPI,
    private val model: GIFSearchModel,
    private val tab: MutableIntState,
    private val emoji: MutableState<List<NativeEmojiEntry>>,
) {
    /**
     * Call this from composable code: the class works as a composable function object whose state
     * comes entirely from its constructor.
     */
    @Composable
    operator fun invoke(sheetScope: ColumnScope) {
        DarkDialogSystemBars()
        val configuration = LocalConfiguration.current
        // The fixed height is 82% of the screen height in dp, so an 800dp-tall screen gives 656dp.
        // The grids below take whatever is left through weight(1f).
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .height((configuration.screenHeightDp * 0.82f).dp)
                .navigationBarsPadding()
        ) {
            // Switching tabs clears the query, so a search typed for emoji never carries over into
            // a GIF search, or the other way round.
            TabRow(selectedTabIndex = tab.intValue) {
                Tab(
                    selected = tab.intValue == 0,
                    onClick = {
                        tab.intValue = 0
                        query.value = ""
                    },
                    enabled = !sending.value,
                    text = { Text("Эмодзи") },
                )
                Tab(
                    selected = tab.intValue == 1,
                    onClick = {
                        tab.intValue = 1
                        query.value = ""
                    },
                    enabled = !sending.value,
                    text = { Text("\u0413\u0418\u0424") },
                )
            }
            // The query holder is shared by both tabs. The placeholder follows the current tab
            // index: 0 means emoji, and any other value means GIF.
            OutlinedTextField(
                value = query.value,
                // Queries are capped at 80 characters.
                onValueChange = { query.value = it.take(80) },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                enabled = !sending.value,
                placeholder = { Text(if (tab.intValue == 0) "Поиск эмодзи" else "Поиск GIF") },
                singleLine = true,
            )
            // The error line shows only when the error string is non-empty, so an empty string
            // means there is no error.
            if (error.value.isNotEmpty()) {
                Text(
                    error.value,
                    Modifier.padding(horizontal = 16.dp),
                    color = MaterialTheme.colorScheme.error,
                )
            }
            if (tab.intValue == 0) {
                // The emoji search reruns only when the emoji list or the query changes. Other
                // recompositions, such as a change to sending, reuse the cached result.
                val emojiResults = remember(emoji.value, query.value) {
                    searchNativeEmoji(emoji.value, query.value)
                }
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(48.dp),
                    modifier = Modifier.weight(1f),
                    contentPadding = PaddingValues(8.dp),
                ) {
                    // Glyphs serve as lazy-grid keys, so each glyph must be unique within the
                    // results. Compose rejects repeated keys in a lazy grid.
                    items(emojiResults.size, key = { emojiResults[it].glyph }) {
                        EmojiItem(emojiResults, variations, repo, identity, peer, onEmoji)(this, it)
                    }
                }
            } else {
                // With 120dp minimum cells and 8dp spacing, a 360dp-wide sheet leaves 336dp after
                // the 12dp padding on each side. That gives (336 + 8) / 128, rounded down to 2
                // columns.
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(120.dp),
                    modifier = Modifier.weight(1f),
                    contentPadding = PaddingValues(12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // GIF ids serve as keys and must not repeat across pages appended to the same
                    // items list.
                    items(results.value.items.size, key = { results.value.items[it].id }) {
                        GifItemContent(results.value.items, sending, sent, repo, identity, peer, error, scope, replyTo, onClose, api)(this, it)
                    }
                    // An error takes precedence over the empty message. Both footers span the full
                    // row, so they sit below the GIF cells rather than in a cell.
                    if (results.value.error.isNotEmpty()) {
                        item(span = { GridItemSpan(maxLineSpan) }) {
                            ErrorItem(model, results, sending)(this)
                        }
                    } else if (results.value.empty) {
                        item(span = { GridItemSpan(maxLineSpan) }) {
                            Text("Ничего не найдено", Modifier.padding(16.dp))
                        }
                    }
                    // A non-negative offset means more results can be fetched.
                    if (results.value.nextOffset >= 0 && results.value.error.isEmpty()) {
                        item(span = { GridItemSpan(maxLineSpan) }) {
                            MoreItem(model, results, sending)(this)
                        }
                    }
                }
                // The attribution line sits below the GIF grid and appears only on the GIF tab.
                Text(
                    results.value.attribution,
                    Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            // The && binds tighter than ||, so the row shows while GIF results load on the GIF
            // tab, or during a send on either tab.
            if (tab.intValue == 1 && results.value.loading || sending.value) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(12.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    CircularProgressIndicator(Modifier.size(18.dp))
                    Spacer(Modifier.width(8.dp))
                    // While sending is true, the sending label wins over the loading label.
                    Text(if (sending.value) "Отправляем GIF…" else "Загрузка…")
                }
            }
        }
    }
}
