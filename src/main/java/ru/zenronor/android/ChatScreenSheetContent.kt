/*
 * Builds the action sheet for a single chat message. It shows a row of quick emoji reactions, then
 * full-width buttons to pick a reaction, reply, copy, forward, pin, and, for the sender only, edit
 * or delete. Each button either calls the repository directly or stores the message in one of the
 * caller's MutableState holders so other parts of the screen can act on it. Every action then
 * clears menu.
 */
package ru.zenronor.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The function extends ColumnScope, so it must be called inside a column-based container. The
 * caller owns all the state holders and reads whatever this sheet writes into them.
 */
@Composable
internal fun ColumnScope.ChatScreenSheetContent(
    message: Message,
    repo: AppRepository,
    appState: AppState,
    menu: MutableState<Message?>,
    media: MutableState<Boolean>,
    editing: MutableState<Message?>,
    editText: MutableState<String>,
    reply: MutableState<Message?>,
    reaction: MutableState<Message?>,
    forwarding: MutableState<Message?>,
    deleteConfirm: MutableState<Message?>,
    clipboard: ClipboardManager
) {
    DarkDialogSystemBars()
    // Height is capped at 640dp and the content scrolls, so the full button list stays reachable
    // on short screens. Navigation bar padding keeps the last buttons clear of the system bar.
    Column(
        Modifier
            .fillMaxWidth()
            .heightIn(max = 640.dp)
            .verticalScroll(rememberScrollState())
            .navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top
        ) {
            // Each quick reaction goes straight to reactMessage with its emoji string, without
            // opening a picker.
            listOf("❤️", "👍", "😂", "🔥", "👀").forEach { emoji ->
                TextButton(
                    onClick = {
                        repo.reactMessage(message, emoji)
                        menu.value = null
                    }
                ) {
                    ReactionLabel(emoji)
                }
            }
        }
        // Unlike the quick row, this stores the message in reaction and sets media to true,
        // leaving the actual choice to another part of the screen.
        TextButton(
            onClick = {
                reaction.value = message
                media.value = true
                menu.value = null
            },
            modifier = Modifier.fillMaxWidth()
        ) {
            LabelReact()
        }
        // Reply and edit exclude each other: starting a reply clears editing, and the edit button
        // clears reply.
        TextButton(
            onClick = {
                reply.value = message
                editing.value = null
                menu.value = null
            },
            modifier = Modifier.fillMaxWidth()
        ) {
            LabelReply()
        }
        // Only message.text reaches the clipboard, wrapped in an AnnotatedString with no styling.
        TextButton(
            onClick = {
                clipboard.setText(AnnotatedString(message.text))
                menu.value = null
            },
            modifier = Modifier.fillMaxWidth()
        ) {
            LabelCopy()
        }
        TextButton(
            onClick = {
                forwarding.value = message
                menu.value = null
            },
            modifier = Modifier.fillMaxWidth()
        ) {
            LabelForward()
        }
        // Pinning runs at once through pinMessage. PinLabel receives the message, so its text may
        // depend on that message.
        TextButton(
            onClick = {
                repo.pinMessage(message)
                menu.value = null
            },
            modifier = Modifier.fillMaxWidth()
        ) {
            PinLabel(message)
        }
        // Editing and deleting are offered only for the current user's own messages
        if (message.userId == appState.session?.user?.id) {
            // editText is seeded with the current text so the editor opens on the existing
            // content.
            TextButton(
                onClick = {
                    editing.value = message
                    editText.value = message.text
                    reply.value = null
                    menu.value = null
                },
                modifier = Modifier.fillMaxWidth()
            ) {
                LabelEditOwn()
            }
            // Nothing is deleted here; the message is stored in deleteConfirm for a separate
            // confirmation step.
            TextButton(
                onClick = {
                    deleteConfirm.value = message
                    menu.value = null
                },
                modifier = Modifier.fillMaxWidth()
            ) {
                LabelDelete()
            }
        }
    }
}

// Labels of the sheet's buttons.
@Composable
private fun ReactionLabel(emoji: String) = Text(emoji, fontSize = 24.sp)

@Composable
private fun LabelReact() = Text("Выбрать реакцию")

@Composable
private fun LabelReply() = Text("Ответить")

@Composable
private fun LabelCopy() = Text("Копировать")

@Composable
private fun LabelForward() = Text("Переслать")

@Composable
private fun PinLabel(message: Message) = Text(if (message.pinned) "Открепить" else "Закрепить")

@Composable
private fun LabelEditOwn() = Text("Изменить")

@Composable
private fun LabelDelete() = Text("Удалить", color = MaterialTheme.colorScheme.error)
