/*
 * Shows a modal bottom sheet where the user picks an emoji or a GIF to send to one peer, with a
 * dialog for an emoji's variants. Tab, query, error, sending and open flags, and the GIF search
 * model are remembered with the identity key and peer, so switching account or conversation resets
 * them. Selecting tab 1 resumes the search; any other tab pauses it. The model is closed when
 * replaced or when the sheet leaves composition.
 */
package ru.zenronor.android

import android.graphics.Bitmap
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Semaphore

// At most two GIF previews load at the same time.
internal val gifPreviewSlots = Semaphore(2)

@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
fun ComposerMediaSheet(
    state: AppState,
    repository: AppRepository,
    peer: String,
    replyToId: Long = 0,
    onEmoji: (String) -> Unit,
    onClose: () -> Unit
) {
    // With no session, nothing renders, including the variants dialog.
    val session = state.session ?: return
    val context = LocalContext.current
    // Identity is rebuilt only when server, user id or token changes, and its key then drives the
    // remembers below.
    val identity = remember(session.server, session.user.id, session.token) { ProfileIdentity.from(session)!! }
    // A fresh API client per identity key keeps an old server or token from serving a new account.
    val gifAPI = remember(identity.key) { NativeGIFAPI(APIClient(identity.server, identity.token)) }
    val tabState = remember(identity.key, peer) { mutableIntStateOf(0) }; var tab by tabState
    val queryState = remember(identity.key, peer) { mutableStateOf("") }; var gifQuery by queryState
    // Not keyed, so the loaded emoji list survives account and peer changes.
    val emojiState = remember { mutableStateOf(emptyList<NativeEmojiEntry>()) }; var emojis by emojiState
    val errorState = remember(identity.key, peer) { mutableStateOf("") }
    val sendingState = remember(identity.key, peer) { mutableStateOf(false) }; val sending by sendingState
    val openState = remember(identity.key, peer) { mutableStateOf(false) }
    val variantState = remember(identity.key, peer) { mutableStateOf<NativeEmojiEntry?>(null) }; var variants by variantState
    val scope = rememberCoroutineScope()
    val media = remember(identity.key, peer) {
        // The third argument is true only while the repository's current identity equals this one
        // and its selected peer is still this peer.
        GIFSearchModel(
            scope,
            gifAPI::search,
            { repository.profileIdentity() == identity && repository.state.value.selectedPeer == peer },
            { gifAPI.attribution }
        )
    }
    val gifState = media.state.collectAsState()
    // Keying on media closes the previous model whenever a new one is created, not only when the
    // sheet is removed.
    DisposableEffect(media) { onDispose(media::close) }
    // Runs once per entry into composition, reading emoji data off the main thread.
    LaunchedEffect(Unit) { emojis = withContext(Dispatchers.IO) { loadEmojis(context) } }
    // Searching runs only while the GIF tab is selected.
    LaunchedEffect(tab, gifQuery, media) {
        if (tab == 1) media.search(gifQuery) else media.pause()
    }
    // Dismissal is ignored while sending is true, so the sheet stays until sending ends.
    ModalBottomSheet(
        onDismissRequest = { if (!sending) onClose() },
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = MaterialTheme.colorScheme.surface
    ) {
        // The state holders let the content change tab, query, variants and the send flags held here.
        ComposerMediaSheetContent(
            queryState,
            variantState,
            repository,
            identity,
            peer,
            onEmoji,
            gifState,
            sendingState,
            openState,
            errorState,
            scope,
            replyToId,
            onClose,
            gifAPI,
            media,
            tabState,
            emojiState
        )(this)
    }
    // The dialog sits outside the sheet and shows while an entry is stored in variants; both
    // buttons clear it.
    variants?.let { value ->
        AlertDialog(
            onDismissRequest = { variants = null },
            confirmButton = { TextButton({ variants = null }) { confirmButtonLabel() } },
            title = { Text(value.name) },
            text = {
                val items = listOf(value.glyph) + value.variants
                LazyVerticalGrid(columns = GridCells.Fixed(3), modifier = Modifier.heightIn(max = 320.dp)) {
                    // The base glyph comes first, so an entry with five variants yields six cells
                    // in two rows of three.
                    items(items.size) { EmojiVariantItem(items, repository, identity, peer, onEmoji, variantState)(this, it) }
                }
            }
        )
    }
}

@Composable
internal fun GIFThumbnail(gif: NativeGIF, gifAPI: NativeGIFAPI, key: String) {
    val preview = gif.previewURL
    // Keying on preview and key drops the old bitmap, so a reused cell never shows a previous GIF.
    val image = remember(preview, key) { mutableStateOf<Bitmap?>(null) }
    // A change of key or preview cancels the running load and starts a new one.
    LaunchedEffect(key, preview) {
        image.value = withContext(Dispatchers.IO) { gifAPI.gifThumbnail(gif) }
    }
    Box(Modifier.fillMaxWidth().height(126.dp), contentAlignment = Alignment.Center) {
        // The placeholder text stays until a bitmap arrives, and also when gifThumbnail returns
        // null.
        image.value?.let { Image(it.asImageBitmap(), gif.title, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) } ?: Text("GIF")
    }
}

// Label of the variants dialog's only button, which closes it.
@Composable
internal fun confirmButtonLabel() = Text("Закрыть")
