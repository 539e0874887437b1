/*
 * Renders the chat input: while state.recording is true it shows RecordingStatus with the
 * hands-free flag and the voice warning, otherwise a multi-line TextField. The field shows editor
 * but never writes it; every accepted edit goes through setComposer together with repo, peer,
 * editorValue, editing and editText, so the text on screen changes only when the caller recomposes
 * this bar with a new editor. Paste and drop handling come from ClipboardAndDropTarget, and
 * hardware Enter handling from ChatKeyHandler; both objects are kept across recompositions
 * with remember. The trailing options button clears reaction and then sets media to true.
 */
package ru.zenronor.android

import android.net.Uri
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.content.MediaType
import androidx.compose.foundation.content.ReceiveContentListener
import androidx.compose.foundation.content.TransferableContent
import androidx.compose.foundation.content.consume
import androidx.compose.foundation.content.contentReceiver
import androidx.compose.foundation.content.hasMediaType
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp

/** Composer text field, or the recording status while a voice message is recorded. */
internal class ChatComposerBar(
    private val state: AppState,
    private val editing: MutableState<Message?>,
    private val images: MutableState<List<Uri>>,
    private val repo: AppRepository,
    private val submitMessage: () -> Unit,
    private val composerFocus: FocusRequester,
    private val composerFocused: MutableState<Boolean>,
    private val denseKeyboard: Boolean,
    private val editor: TextFieldValue,
    private val editorValue: MutableState<TextFieldValue>,
    private val editText: MutableState<String>,
    private val peer: String,
    private val handsFree: MutableState<Boolean>,
    private val reaction: MutableState<Message?>,
    private val media: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(modifier: Modifier, maxLines: Int) {
        if (state.recording) {
            RecordingStatus(
                modifier = modifier,
                locked = handsFree.value,
                warning = state.voiceWarning,
            )
        } else {
            // The keys are the state holders and repo themselves, not their current contents, so
            // the same target object is reused on each recomposition for as long as the same
            // holders are passed in.
            val receiveImages = remember(editing, state, images, repo) {
                ClipboardAndDropTarget(
                    state = state,
                    repo = repo,
                    editing = editing,
                    images = images,
                )
            }
            // This handler is attached through onPreviewKeyEvent, which sees hardware key events
            // before the TextField does, while the on-screen keyboard's Send action calls
            // submitMessage directly.
            val submitComposer = remember(images, editing, submitMessage) {
                ChatKeyHandler(
                    submitMessage = submitMessage,
                    images = images,
                    editing = editing,
                )
            }
            // maxLines drops to 1 only when denseKeyboard is set and state.call is non-null; for
            // example, a caller passing 5 gets 5 lines with no call, but 1 line during a call on a
            // dense keyboard.
            TextField(
                value = editor,
                onValueChange = {
                    // Input longer than 8000 characters is ignored
                    if (it.text.length <= 8000) {
                        // The limit applies to the whole resulting text, and a rejected edit is
                        // dropped rather than truncated: a paste that would make 8001 characters
                        // leaves the previous value in place.
                        setComposer(repo, peer, editorValue, editing, editText, it)
                    }
                },
                placeholder = { Text(stringResource(R.string.placeholder_message)) },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                keyboardActions = KeyboardActions(onSend = { submitMessage() }),
                singleLine = false,
                maxLines = if (denseKeyboard && state.call != null) 1 else maxLines,
                shape = RoundedCornerShape(26.dp),
                colors = TextFieldDefaults.colors(
                    focusedIndicatorColor = Color.Transparent,
                    unfocusedIndicatorColor = Color.Transparent,
                    focusedContainerColor = MaterialTheme.colorScheme.surface,
                    unfocusedContainerColor = MaterialTheme.colorScheme.surface,
                ),
                modifier = modifier
                    .receiveImages(receiveImages)
                    .onPreviewKeyEvent(submitComposer)
                    .focusRequester(composerFocus)
                    .onFocusChanged { composerFocused.value = it.isFocused },
                trailingIcon = {
                    IconButton(onClick = { reaction.value = null; media.value = true }, enabled = !state.sending.contains(peer)) {
                        // The button is disabled while state.sending contains this peer, and
                        // clicking it clears any pending reaction before opening the media
                        // options.
                        Icon(Icons.Default.MoreVert, contentDescription = stringResource(R.string.cd_composer_options))
                    }
                },
            )
        }
    }
}

/**
 * Writes an accepted edit of the composer: the field value always, and its text into the edited
 * message's text while editing, else into the peer's draft.
 */
internal fun setComposer(repo: AppRepository, peer: String, editorValue: MutableState<TextFieldValue>, editing: MutableState<Message?>, editText: MutableState<String>, value: TextFieldValue) {
    editorValue.value = value
    if (editing.value != null) editText.value = value.text else repo.setDraft(peer, value.text)
}

/**
 * Receives images pasted from the keyboard or clipboard or dropped onto the field and stages them
 * like picked images; text and other content go on to the field.
 */
@OptIn(ExperimentalFoundationApi::class)
internal class ClipboardAndDropTarget(
    private val state: AppState,
    private val repo: AppRepository,
    private val editing: MutableState<Message?>,
    private val images: MutableState<List<Uri>>,
) : ReceiveContentListener {
    override fun onReceive(transferableContent: TransferableContent): TransferableContent? {
        if (!transferableContent.hasMediaType(MediaType.Image)) return transferableContent
        val received = mutableListOf<Uri>()
        val rest = transferableContent.consume { item -> item.uri?.also { received += it } != null }
        ChatStageImagesAction(state, repo, editing, images)(received)
        return rest
    }
}

@OptIn(ExperimentalFoundationApi::class)
internal fun Modifier.receiveImages(target: ClipboardAndDropTarget): Modifier = contentReceiver(target)
