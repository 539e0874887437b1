/*
 * Renders one chat message bubble as a composable function object, laid out as a Column whose
 * shape depends on whether the message is visual media and whether it is the viewer's own. Taps
 * and long presses never act directly: they write into caller-owned MutableState holders
 * (mentionedUser, menu, imageAttachment) or call repo and openAttachment. A call event replaces
 * the text, attachment and reaction sections entirely, while the timestamp footer is always drawn.
 */
package ru.zenronor.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.FilterChip
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlin.text.padStart
import kotlin.text.substringAfter
import kotlin.text.take

// Body of a single chat message bubble: sender, reply preview, text, attachments, reactions and footer.
internal class MessageBubbleContent(
    private val visualMedia: Boolean,
    private val own: Boolean,
    private val group: Group?,
    private val message: Message,
    private val messages: List<Message>,
    private val knownMentionUsers: List<User>,
    private val mentionedUser: MutableState<User?>,
    private val menu: MutableState<Message?>,
    private val appState: AppState,
    private val repo: AppRepository,
    private val bubble: MessageBubbleColors,
    private val openAttachment: (Attachment) -> Unit,
    private val composerFocus: FocusRequester,
    private val keyboard: SoftwareKeyboardController?,
    private val imageAttachment: MutableState<Attachment?>
) : @Composable () -> Unit {
    @Composable
    override operator fun invoke() {
        // Visual media bubbles get no padding, and own visual media is aligned to the end side
        // instead of the start.
        Column(
            Modifier.padding(if (visualMedia) 0.dp else 12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = if (visualMedia && own) Alignment.End else Alignment.Start
        ) {
            if (group != null && !own) {
                // The sender is found by matching message.userId against the group members, and a
                // fixed fallback label is shown when no member matches.
                val senderName = group.members.firstOrNull { it.id == message.userId }?.name ?: "Участник"
                Text(
                    text = senderName,
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.primary
                )
            }
            // A replyTo of zero or less means there is no reply, and a parent missing from
            // messages shows nothing.
            if (message.replyTo > 0) {
                // The preview is the first 100 characters of the parent's text, or a fixed label
                // when that text is empty.
                messages.firstOrNull { it.id == message.replyTo }?.let { parent ->
                    Text(
                        text = parent.text.take(100).ifEmpty { "Вложение" },
                        style = MaterialTheme.typography.labelMedium,
                        color = if (visualMedia) MaterialTheme.colorScheme.onSurfaceVariant else bubble.secondary,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
            if (message.callEvent.isNotEmpty()) {
                // Any callEvent other than "missed" gets the generic audio call title.
                val title = if (message.callEvent == "missed") "Пропущенный звонок" else "Аудиозвонок"
                // callDuration is split into minutes and zero-padded seconds, so 125 becomes " ·
                // 2:05", and zero or less adds no suffix.
                val duration = if (message.callDuration > 0) " · ${message.callDuration / 60}:${(message.callDuration % 60).toString().padStart(2, '0')}" else ""
                Text(title + duration)
            } else {
                // Non-media messages show their text above the attachments, while media messages
                // show it below them in the later block, so at most one of the two text blocks
                // runs.
                if (!visualMedia && message.text.isNotEmpty()) {
                    NativeMessageText(
                        text = message.text,
                        mentionUsers = knownMentionUsers,
                        onMentionClick = remember(mentionedUser) { { user -> mentionedUser.value = user } },
                        onLongPress = remember(menu, message) { { menu.value = message } }
                    )
                }
                // Each callback is remembered and keyed on what it captures, so recomposition
                // keeps the same instance until a key changes. Loading is off during a call or
                // while a transfer runs. Preview releases composer focus and hides the keyboard
                // before publishing the attachment.
                message.attachments.forEach { attachment ->
                    ChatAttachmentView(
                        attachment = attachment,
                        session = appState.session,
                        onOpen = remember(openAttachment, attachment) { { openAttachment(attachment) } },
                        onHold = remember(menu, message) { { menu.value = message } },
                        onImageOpen = remember(composerFocus, keyboard, imageAttachment, attachment) { { composerFocus.freeFocus(); keyboard?.hide(); imageAttachment.value = attachment } },
                        playbackAllowed = appState.call == null && !appState.transferring
                    )
                }
                if (visualMedia && message.text.isNotEmpty()) {
                    NativeMessageText(
                        text = message.text,
                        mentionUsers = knownMentionUsers,
                        onMentionClick = remember(mentionedUser) { { user -> mentionedUser.value = user } },
                        onLongPress = remember(menu, message) { { menu.value = message } }
                    )
                }
                if (message.reactions.isNotEmpty()) {
                    // Toggling a reaction goes through repo.reactMessage with the tapped emoji for
                    // this message.
                    MessageReactions(message = message, users = knownMentionUsers, currentUserId = appState.session?.user?.id.orEmpty(), onToggle = remember(repo, message) { { emoji -> repo.reactMessage(message, emoji) } })
                }
            }
            // The time is the part of createdAt after the first 'T', cut to five characters, so
            // "…T14:07:33" shows "14:07". Without a 'T', the first five characters of the whole
            // string are used. Pinned and edited markers go around it.
            Text(
                text = (if (message.pinned) "Закреплено · " else "") + message.createdAt.substringAfter('T').take(5) + if (message.edited) " · изм." else "",
                style = MaterialTheme.typography.labelSmall,
                color = if (visualMedia) MaterialTheme.colorScheme.onSurfaceVariant else bubble.secondary
            )
        }
    }
}

/**
 * One chip per reaction with its emoji and count; the chip is selected when the current user is
 * among those who reacted, and a tap toggles that emoji. The description names who reacted, as far
 * as users knows them.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun MessageReactions(message: Message, users: List<User>, currentUserId: String, onToggle: (String) -> Unit) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        message.reactions.forEach { reaction ->
            val names = reaction.users.map { id -> users.firstOrNull { it.id == id }?.name ?: "Участник" }
            FilterChip(
                selected = currentUserId in reaction.users,
                onClick = { onToggle(reaction.emoji) },
                label = { Text(if (reaction.users.isEmpty()) reaction.emoji else "${reaction.emoji} ${reaction.users.size}") },
                modifier = Modifier.semantics { contentDescription = "${reaction.emoji}: ${names.joinToString()}" },
            )
        }
    }
}
