/*
 * Draws one chat message from a list as a bubble. The signed-in user's own messages sit on the
 * right and other messages on the left. It works out ownership and whether the bubble is
 * media-only, adds a long press that opens the message menu, and passes the message and the shared
 * state holders to MessageBubbleContent.
 */
package ru.zenronor.android

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.dp

@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun LazyItemScope.MessageItemContent(
    items: List<Message>,
    index: Int,
    state: AppState,
    menu: MutableState<Message?>,
    group: Group?,
    messages: List<Message>,
    knownMentionUsers: List<User>,
    mentionedUser: MutableState<User?>,
    repo: AppRepository,
    openAttachment: (Attachment) -> Unit,
    composerFocus: FocusRequester,
    keyboard: SoftwareKeyboardController?,
    imageAttachment: MutableState<Attachment?>,
) {
    // A message counts as the user's own only when its userId equals the session user's id; with
    // no session, the id it is compared against is null.
    val mine = items[index].userId == state.session?.user?.id
    // Colours come from the theme and depend on ownership. Below, mediaOnly needs a message that
    // is not deleted, with at least one attachment, all of them images or non-voice videos. A
    // deleted message or one with no attachments keeps the coloured bubble.
    val colors = MaterialTheme.colorScheme.messageBubbleColors(mine)
    // Bubbles holding only images or videos are drawn without a background.
    val mediaOnly = !items[index].deleted && items[index].attachments.isNotEmpty() &&
        items[index].attachments.all { it.mime.startsWith("image/") || (it.mime.startsWith("video/") && !it.isVoiceAudio()) }
    // Keyed on the message and the menu holder, so the long-press handler is rebuilt only when one of
    // them changes.
    val menuClick = remember(items[index], menu) { messageMenuClick(items[index], menu) }
    // A no-op click that stays the same across recompositions, so taps do nothing and only a long
    // press reaches the menu.
    val plainClick: () -> Unit = remember { {} }
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Width is capped at 320dp. The bottom corner on the sender's side shrinks to 5dp:
        // bottom-end for own messages, bottom-start for others.
        Surface(
            modifier = Modifier
                .widthIn(max = 320.dp)
                .then(Modifier.combinedClickable(onClick = plainClick, onLongClick = menuClick)),
            shape = RoundedCornerShape(
                topStart = 18.dp,
                topEnd = 18.dp,
                bottomEnd = if (mine) 5.dp else 18.dp,
                bottomStart = if (mine) 18.dp else 5.dp,
            ),
            color = if (mediaOnly) Color.Transparent else colors.container,
            contentColor = if (mediaOnly) MaterialTheme.colorScheme.onBackground else colors.content,
        ) {
            // Mention taps store the chosen user in mentionedUser.
            MessageBubbleContent(
                group = group,
                message = items[index],
                messages = messages,
                knownMentionUsers = knownMentionUsers,
                mentionedUser = mentionedUser,
                visualMedia = mediaOnly,
                own = mine,
                menu = menu,
                appState = state,
                repo = repo,
                bubble = colors,
                openAttachment = openAttachment,
                composerFocus = composerFocus,
                keyboard = keyboard,
                imageAttachment = imageAttachment,
            )()
        }
    }
}

// Long-press handler of a bubble: opens the message actions sheet for this message.
internal fun messageMenuClick(message: Message, menu: MutableState<Message?>): () -> Unit = { menu.value = message }
