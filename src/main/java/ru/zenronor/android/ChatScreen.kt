/*
 * The open chat with state.selectedPeer: a top bar with the back button (its label says where it
 * returns), the peer's name and presence or member count, a call button and, in a group, one that
 * opens watch together; the history, newest at the bottom, with the queued outgoing messages
 * below it; and the composer with its reply and edit
 * bars, staged files, mention picker and voice review. Older history loads when the list reaches
 * its top. The per-chat holders (reply, edit, staged files, open sheets and dialogs) are keyed by
 * the peer, so another chat starts clean; the text itself is the peer's draft in AppState.
 */
package ru.zenronor.android

import android.media.MediaPlayer
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material.icons.rounded.OndemandVideo
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.flow.first

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatScreen(
    state: AppState,
    repository: AppRepository,
    onOpenGroupDetails: () -> Unit,
    microphone: (() -> Unit) -> Unit,
    onOpenAttachment: (Attachment) -> Unit,
    backLabel: String,
) {
    val peer = state.selectedPeer
    val contact = state.contacts.firstOrNull { it.id == peer }
    val group = state.groups.firstOrNull { it.id == peer }
    val history = state.histories[peer].orEmpty()
    // Deleted messages are not drawn; the list runs newest first in a reversed column.
    val shown = history.filterNot { it.deleted }.asReversed()
    val outgoing = state.outgoing.filter { it.peer == peer }.asReversed()
    val editing = remember(peer) { mutableStateOf<Message?>(null) }
    val editText = remember(peer) { mutableStateOf("") }
    val reply = remember(peer) { mutableStateOf<Message?>(null) }
    val images = remember(peer) { mutableStateOf<List<Uri>>(emptyList()) }
    val menu = remember(peer) { mutableStateOf<Message?>(null) }
    val media = remember(peer) { mutableStateOf(false) }
    val reaction = remember(peer) { mutableStateOf<Message?>(null) }
    val forwarding = remember(peer) { mutableStateOf<Message?>(null) }
    val forwardingBusy = remember(peer) { mutableStateOf(false) }
    val deleteConfirm = remember(peer) { mutableStateOf<Message?>(null) }
    val mentionedUser = remember(peer) { mutableStateOf<User?>(null) }
    val imageAttachment = remember(peer) { mutableStateOf<Attachment?>(null) }
    val handsFree = remember(peer) { mutableStateOf(false) }
    val watching = remember(peer) { mutableStateOf(false) }
    // Holds the caret and composition; the text shown is the draft, or the edited text.
    val editorValue = remember(peer) { mutableStateOf(TextFieldValue(state.drafts[peer].orEmpty(), TextRange(state.drafts[peer].orEmpty().length))) }
    val editor = editorValue.value.copy(text = if (editing.value != null) editText.value else state.drafts[peer].orEmpty())
    val composerFocus = remember { FocusRequester() }
    val composerFocused = remember { mutableStateOf(false) }
    val keyboard = LocalSoftwareKeyboardController.current
    val clipboard = LocalClipboardManager.current
    val scope = rememberCoroutineScope()
    val listState = remember(peer) { LazyListState() }
    val closeChat = remember(repository) { CloseChatAction(repository) }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments(), ChatStageImagesAction(state, repository, editing, images))
    // People a mention can name: the group's members, or the peer and the user in a direct chat.
    val knownUsers = group?.members ?: listOfNotNull(contact?.let { User(it.id, it.name, it.username, it.avatar) }, state.session?.user)
    // An edit sends the edited text; otherwise the draft goes out with the staged files and the
    // reply target, which are cleared once the message is queued.
    val submitMessage: () -> Unit = {
        val edited = editing.value
        if (edited != null) {
            if (editText.value.isNotBlank()) repository.editMessage(edited, editText.value) {
                editing.value = null
                editText.value = ""
            }
        } else repository.sendMessage(peer, images.value, reply.value?.id ?: 0) {
            images.value = emptyList()
            reply.value = null
        }
    }
    BackHandler(onBack = closeChat)
    // An edit starts with the caret after the message's text.
    LaunchedEffect(editing.value) { if (editing.value != null) editorValue.value = TextFieldValue(editText.value, TextRange(editText.value.length)) }
    // Reaching the oldest loaded message asks for the page before it, once per oldest id.
    val oldest = history.firstOrNull()?.id
    LaunchedEffect(peer, oldest) {
        if (oldest == null) return@LaunchedEffect
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index == listState.layoutInfo.totalItemsCount - 1 }.first { it }
        repository.loadHistory(peer, oldest)
    }
    // A new message or queued send brings the list back to the newest one while it is near there.
    val newest = outgoing.firstOrNull()?.id ?: shown.firstOrNull()?.id?.toString()
    LaunchedEffect(newest) { if (listState.firstVisibleItemIndex <= 2) listState.scrollToItem(0) }

    Column(Modifier.fillMaxSize()) {
        TopAppBar(
            navigationIcon = { IconButton(closeChat) { ChatBackIcon(backLabel)() } },
            title = {
                Column(Modifier.clickable(enabled = group != null, onClick = onOpenGroupDetails)) {
                    Text(contact?.name ?: group?.name ?: "Чат", maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(
                        group?.let { "${it.members.size} участников" } ?: visibleDirectoryPresence(state.statuses[peer]).title,
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            },
            actions = {
                if (group != null) IconButton({ watching.value = true }) { Icon(Icons.Rounded.OndemandVideo, "Смотреть вместе") }
                IconButton({ microphone { repository.startCall(peer) } }, enabled = state.call == null && !state.recording) {
                    Icon(Icons.Rounded.Call, "Позвонить")
                }
            },
        )
        ErrorRow(state, repository)
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth(),
            state = listState,
            reverseLayout = true,
            contentPadding = PaddingValues(8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            items(outgoing.size, key = { "out-" + outgoing[it].id }) { OutgoingItemContent(outgoing, it, repository) }
            items(shown.size, key = { shown[it].id }) {
                MessageItemContent(shown, it, state, menu, group, history, knownUsers, mentionedUser, repository, onOpenAttachment, composerFocus, keyboard, imageAttachment)
            }
        }
        reply.value?.let { ComposerContext("Ответ на сообщение", it.text.ifEmpty { "Вложение" }) { reply.value = null } }
        editing.value?.let { ComposerContext("Изменение сообщения", it.text) { editing.value = null; editText.value = "" } }
        if (images.value.isNotEmpty()) {
            val staged = images.value
            LazyRow(contentPadding = PaddingValues(horizontal = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(staged.size, key = { staged[it].toString() }) {
                    ChatImageDraftItem(staged) { index -> images.value = staged.filterIndexed { i, _ -> i != index } }(this, it)
                }
            }
        }
        VoiceReview(state, repository, peer)
        // The picker lists the users matching the @-word that ends at the caret.
        val mention = mentionQuery(editor.text, editor.selection.start).takeIf { editor.selection.collapsed }
        if (mention != null) {
            MentionPicker(mentionCandidates(knownUsers.filter { it.id != state.session?.user?.id }, mention.query), state.session) { user ->
                setComposer(repository, peer, editorValue, editing, editText, insertMention(editor.text, mention, user))
            }
        }
        ChatComposerLayout(
            field = { modifier, lines ->
                ChatComposerBar(state, editing, images, repository, submitMessage, composerFocus, composerFocused,
                    LocalConfiguration.current.screenHeightDp < 600, editor, editorValue, editText, peer, handsFree, reaction, media)(modifier, lines)
            },
            file = { ChatAttachButton(state, repository, picker, peer, editing)() },
            voice = { ChatVoiceButtonSlot(state, editor.text, peer, repository, handsFree, microphone, editing, images, reply)() },
            send = {
                if (!state.recording && (editor.text.isNotBlank() || editing.value != null || images.value.isNotEmpty())) {
                    IconButton(submitMessage, enabled = !state.sending.contains(peer)) {
                        Icon(Icons.AutoMirrored.Filled.Send, "Отправить", tint = MaterialTheme.colorScheme.primary)
                    }
                }
            },
        )
    }

    menu.value?.let { message ->
        ModalBottomSheet(onDismissRequest = { menu.value = null }) {
            ChatScreenSheetContent(message, repository, state, menu, media, editing, editText, reply, reaction, forwarding, deleteConfirm, clipboard)
        }
    }
    // The media sheet inserts an emoji at the caret, or, opened for a reaction, reacts with it.
    if (media.value) {
        ComposerMediaSheet(state, repository, peer, reply.value?.id ?: 0, onEmoji = { emoji ->
            val target = reaction.value
            if (target != null) {
                repository.reactMessage(target, emoji)
                reaction.value = null
                media.value = false
            } else setComposer(repository, peer, editorValue, editing, editText, insertText(currentEditor(repository, peer, editorValue, editing, editText), emoji))
        }, onClose = {
            media.value = false
            reaction.value = null
        })
    }
    forwarding.value?.let { message ->
        val targets = conversationTargets(state.contacts, state.groups, state.summaries, histories = state.histories).map { it.id to it.name }
        AlertDialog(
            onDismissRequest = { if (!forwardingBusy.value) forwarding.value = null },
            confirmButton = { TextButton({ forwarding.value = null }, enabled = !forwardingBusy.value) { Text("Отмена") } },
            title = { Text("Переслать в чат") },
            text = {
                LazyColumn(Modifier.heightIn(max = 360.dp)) {
                    items(targets.size, key = { targets[it].first }) { ForwardTargetItemContent(targets, forwardingBusy, scope, repository, message, forwarding)(this, it) }
                }
            },
        )
    }
    deleteConfirm.value?.let { message ->
        AlertDialog(
            onDismissRequest = { deleteConfirm.value = null },
            title = { Text("Удалить сообщение?") },
            text = { Text("Сообщение будет удалено у всех участников чата.") },
            confirmButton = {
                TextButton({
                    repository.removeMessage(message)
                    deleteConfirm.value = null
                }) { Text("Удалить", color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = { TextButton({ deleteConfirm.value = null }) { Text("Отмена") } },
        )
    }
    imageAttachment.value?.let { ChatImageViewer(it, state.session) { imageAttachment.value = null } }
    mentionedUser.value?.let { MentionProfileDialog(it, state.session) { mentionedUser.value = null } }
    val session = state.session
    if (watching.value && group != null && session != null) WatchTogetherScreen(group, session, repository) { watching.value = false }
}

// A bar above the composer naming what the next send does, with a button that cancels it.
@Composable
private fun ComposerContext(title: String, text: String, cancel: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(start = 16.dp, end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.primary)
            Text(text, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
        }
        IconButton(cancel) { Icon(Icons.Default.Close, "Отменить") }
    }
}

/**
 * A recording for this chat that was not sent by itself (it carries a silence or interruption
 * warning, or ended during a call) waits here: it can be listened to, deleted or sent.
 */
@Composable
private fun VoiceReview(state: AppState, repository: AppRepository, peer: String) {
    val file = state.voiceFile
    if (state.recording || file == null || state.voicePeer != peer) return
    val preview = remember(file) { mutableStateOf<MediaPlayer?>(null) }
    VoicePlayerDisposer(preview.value)
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(state.voiceWarning.ifEmpty { "Голосовое сообщение не отправлено" }, Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
        TextButton({
            preview.value = runCatching { MediaPlayer().apply { setDataSource(file.absolutePath); prepare(); start() } }
                .onFailure { repository.error("Не удалось воспроизвести запись") }.getOrNull()
        }) { Text("Прослушать") }
        TextButton(repository::discardVoice) { Text("Удалить") }
        TextButton(repository::sendVoice) { Text("Отправить") }
    }
}

// The composer's value as it is now: the draft held in the repository, or the edited text.
private fun currentEditor(repository: AppRepository, peer: String, editorValue: MutableState<TextFieldValue>, editing: MutableState<Message?>, editText: MutableState<String>): TextFieldValue =
    editorValue.value.copy(text = if (editing.value != null) editText.value else repository.state.value.drafts[peer].orEmpty())

// Puts text in place of the selection and the caret after it; past 8000 characters nothing changes.
private fun insertText(value: TextFieldValue, text: String): TextFieldValue {
    val next = value.text.replaceRange(value.selection.min, value.selection.max, text)
    return if (next.length > 8000) value else TextFieldValue(next, TextRange(value.selection.min + text.length))
}
