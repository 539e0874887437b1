/*
 * Lays out the chat input area and handles @-mentions typed into it. mentionQuery finds the
 * mention token that ends at the caret. mentionCandidates filters users for that token, and
 * insertMention splices the chosen username into the text. The query's start and end are only
 * valid for the same text and caret that produced them. MentionPicker lists candidates and reports
 * a tap through select. MentionProfileDialog shows one user's details.
 */
package ru.zenronor.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

fun canStartVoiceRecording(state: AppState): Boolean =
  state.call == null && !state.transferring && !state.recording

@Composable
fun ChatComposerLayout(
  field: @Composable (Modifier, Int) -> Unit,
  file: @Composable () -> Unit,
  voice: @Composable () -> Unit,
  send: @Composable () -> Unit
) {
  BoxWithConstraints(Modifier.fillMaxWidth().padding(horizontal = 8.dp)) {
    // Narrow screens or large fonts put the field above the buttons
    val stacked = maxWidth < 380.dp || LocalDensity.current.fontScale >= 1.5f
    if (stacked) {
      Column(Modifier.padding(vertical = 4.dp), verticalArrangement = Arrangement.spacedBy(0.dp)) {
        // When stacked, the field spans the full width, grows to at most 112 dp and receives 2 as
        // its Int argument. The row layout passes 6 instead.
        field(Modifier.fillMaxWidth().heightIn(max = 112.dp), 2)
        Row(
          Modifier.fillMaxWidth(),
          horizontalArrangement = Arrangement.spacedBy(4.dp),
          verticalAlignment = Alignment.CenterVertically
        ) {
          file()
          voice()
          // The weighted spacer pushes send to the right edge while file and voice stay on the
          // left.
          Spacer(Modifier.weight(1f))
          send()
        }
      }
    } else {
      Row(
        Modifier.fillMaxWidth().padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Bottom
      ) {
        file()
        field(Modifier.weight(1f), 6)
        voice()
        send()
      }
    }
  }
}

fun mentionQuery(text: String, caret: Int): MentionQuery? {
  if (caret < 0 || caret > text.length) return null
  if (caret < text.length && (text[caret].isLetterOrDigit() || text[caret] in "_@.-")) return null
  // The @ must begin the text or follow whitespace or an opening bracket, so email-like text is
  // not matched. Up to 64 name characters may follow, including none, which gives an empty query.
  val match = Regex("""(?:^|[\s(\[{])@([\p{L}\p{N}_.-]{0,64})$""")
    .find(text.take(caret)) ?: return null
  val start = caret - match.groupValues[1].length - 1
  return MentionQuery(start, caret, match.groupValues[1].lowercase())
}

/**
 * An empty query matches every user because contains("") is true. Users with a blank username are
 * dropped, since there is nothing to insert for them. The result keeps list order, capped at 30.
 */
fun mentionCandidates(users: List<User>, query: String): List<User> =
  users.filter { it.username.isNotBlank() && (it.name.contains(query, true) || it.username.contains(query, true)) }
    .take(30)

fun insertMention(text: String, query: MentionQuery, user: User): TextFieldValue {
  // A space is added only if the character after the range is not already whitespace, which
  // includes the end of the text.
  val suffix = if (text.getOrNull(query.end)?.isWhitespace() == true) "" else " "
  val inserted = "@${user.username}$suffix"
  val next = text.replaceRange(query.start, query.end, inserted).toString()
  // If the result would exceed 8000 characters, the text is kept and the caret moves to the query
  // end. Example: replacing "@An" in "hi @An" with ann gives "hi @ann " and caret 3 + 5 = 8.
  return if (next.length <= 8000) TextFieldValue(next, TextRange(query.start + inserted.length))
  else TextFieldValue(text, TextRange(query.end))
}

@Composable
fun MentionPicker(users: List<User>, session: Session?, maxHeight: Dp = 144.dp, select: (User) -> Unit) {
  Surface(color = MaterialTheme.colorScheme.surface) {
    Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
      Text("Упомянуть", Modifier.padding(horizontal = 16.dp), style = MaterialTheme.typography.labelMedium)
      if (users.isEmpty()) Text("Никого не найдено", Modifier.padding(16.dp))
      else LazyColumn(Modifier.fillMaxWidth().heightIn(max = maxHeight)) {
        // Keying by id keeps rows stable as the filtered list changes. LazyColumn requires the ids
        // to be distinct.
        items(users, key = { it.id }) { user ->
          ListItem(
            modifier = Modifier.clickable { select(user) },
            leadingContent = { UserAvatar(user, session, 32.dp) },
            headlineContent = { Text(user.name) },
            supportingContent = { Text("@${user.username}", color = MaterialTheme.colorScheme.onSurfaceVariant) }
          )
        }
      }
    }
  }
}

@Composable
fun MentionProfileDialog(user: User, session: Session?, close: () -> Unit) {
  AlertDialog(
    onDismissRequest = close,
    confirmButton = { TextButton(close) { Text("Закрыть") } },
    title = { Text("Профиль") },
    text = {
      Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        UserAvatar(user, session, 64.dp)
        Text(user.name, style = MaterialTheme.typography.titleLarge)
        SelectionContainer {
          // trimIndent removes the shared indentation. A null phone shows a placeholder, and the
          // banned flag picks the status line.
          Text("""
            @${user.username}
            Email:
            ${user.email}
            Телефон:
            ${user.phone ?: "не указан"}
            deviceId: пусто
            UUID:
            ${user.id}
            Роль: ${user.role}
            ${if (user.banned) "Заблокирован" else "Активен"}
          """.trimIndent())
        }
      }
    }
  )
}
