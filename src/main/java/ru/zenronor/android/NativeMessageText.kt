/*
 * Turns a chat message's Markdown into styled Compose text with clickable web links and @mentions,
 * then shows it with keyboard, touch and accessibility handling. richMessageText parses the source
 * with CommonMark and walks the tree through render and renderChildren, recording plain "URL" and
 * "MENTION" string annotations. semanticMessageLinks turns those annotations into LinkAnnotation
 * objects whose handlers check URLs again before opening them. NativeMessageText builds that text
 * once per input and, while focused, lets arrow keys step through links via MessageLinkKeyboard
 * and opens the selected link when Enter is released. Menu, Shift+F10 and a long press on a link
 * all call the long-press callback.
 */
package ru.zenronor.android

import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.onLongClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import java.net.IDN
import java.net.URL
import java.util.Locale
import org.commonmark.ext.gfm.strikethrough.Strikethrough
import org.commonmark.ext.gfm.strikethrough.StrikethroughExtension
import org.commonmark.node.Code
import org.commonmark.node.Emphasis
import org.commonmark.node.FencedCodeBlock
import org.commonmark.node.HardLineBreak
import org.commonmark.node.Heading
import org.commonmark.node.HtmlBlock
import org.commonmark.node.HtmlInline
import org.commonmark.node.Image
import org.commonmark.node.IndentedCodeBlock
import org.commonmark.node.Link
import org.commonmark.node.ListItem
import org.commonmark.node.Node
import org.commonmark.node.Paragraph
import org.commonmark.node.SoftLineBreak
import org.commonmark.node.StrongEmphasis
import org.commonmark.node.Text
import org.commonmark.node.ThematicBreak
import org.commonmark.parser.Parser

/**
 * One parser is built once and reused for every message; beyond core CommonMark it only adds the
 * strikethrough syntax.
 */
private val messageMarkdown = Parser.builder()
    .extensions(listOf(StrikethroughExtension.create()))
    .build()
private val mentionPattern = Regex("(?:^|[\\s(\\[{])@([a-z0-9_.-]{3,32})(?![a-z0-9_@.-])", RegexOption.IGNORE_CASE)
/**
 * The alternatives are tried in order at each position: backtick code spans (group 1), raw URLs,
 * angle-bracket spans, then mentions (group 2); a mention inside code or a URL is consumed by an
 * earlier branch, so group 2 stays empty for it.
 */
private val protectedMentions = Regex("(`+)[\\s\\S]*?\\1|(?:https?://|www\\.)[^\\s<>]+|<[^>]*>|(?:^|[\\s(\\[{])@([a-z0-9_.-]{3,32})(?![a-z0-9_@.-])", RegexOption.IGNORE_CASE)

internal fun safeMessageURL(raw: String): String? = runCatching {
    val value = if (raw.startsWith("www.", true)) "https://$raw" else raw
    require(value.none { it.isISOControl() || it.isWhitespace() })
    val url = URL(value)
    require(url.protocol.lowercase() in setOf("http", "https"))
    require(url.host.isNotBlank() && url.userInfo == null)
    // The result is thrown away; the call only has to succeed, so a host IDN cannot convert makes
    // the whole function return null, and the returned value keeps the host as written.
    IDN.toASCII(url.host)
    value
}.getOrNull()

/**
 * Only the first 16,000 characters are parsed; users are keyed by lowercased username, so lookups
 * ignore case and a repeated username keeps the last entry; names not in the list stay plain text.
 */
internal fun richMessageText(source: String, mentionUsers: List<User> = emptyList()): AnnotatedString {
    val output = AnnotatedString.Builder()
    // Escape underscores inside mentions so Markdown does not turn them into emphasis
    val input = protectedMentions.replace(source.take(16_000)) {
        // For example "@john_doe" becomes "@john\_doe"; Markdown unescapes it back to '_' in the
        // Text node, so appendMentionText still sees the real name.
        if (it.groupValues[2].isNotEmpty()) it.value.replace("_", "\\_") else it.value
    }
    val root = messageMarkdown.parse(input)
    // Rendering starts at depth 0 and outside any link.
    render(root, 0, false, output, mentionUsers.associateBy { it.username.lowercase() })
    // Every paragraph and heading ends with '\n', so only the last one is removed: "a\n\nb"
    // renders as "a\nb\n" and is returned as "a\nb".
    return output.toAnnotatedString().let { if (it.text.endsWith('\n')) it.subSequence(0, it.length - 1) else it }
}

private fun AnnotatedString.Builder.appendMentionText(text: String, users: Map<String, User>) {
    var cursor = 0
    mentionPattern.findAll(text).forEach { match ->
        val group = match.groups[1]!!
        val user = users[group.value.lowercase()] ?: return@forEach
        val atIndex = group.range.first - 1
        append(text.substring(cursor, atIndex))
        pushStringAnnotation("MENTION", user.id)
        pushStyle(SpanStyle(textDecoration = TextDecoration.Underline, fontWeight = FontWeight.SemiBold))
        append(text.substring(atIndex, group.range.last + 1))
        // Pops close the style first, then the annotation, in reverse order of the pushes.
        pop(); pop()
        cursor = group.range.last + 1
    }
    append(text.substring(cursor))
}
/**
 * Children see depth + 1, and inLink turns true below a Link or Image, so text inside link labels
 * is neither re-linked nor scanned for mentions.
 */
private fun renderChildren(node: Node, depth: Int, inLink: Boolean, output: AnnotatedString.Builder, users: Map<String, User>) {
    var child = node.firstChild
    while (child != null) {
        render(child, depth + 1, inLink || node is Link || node is Image, output, users)
        child = child.next
    }
}

/**
 * The style span covers exactly the children's output; each push must be matched by the pop below
 * or later text would inherit the style.
 */
private fun AnnotatedString.Builder.renderStyled(
    node: Node,
    depth: Int,
    inLink: Boolean,
    users: Map<String, User>,
    style: SpanStyle,
) {
    pushStyle(style)
    renderChildren(node, depth, inLink, this, users)
    pop()
}

private fun render(
    node: Node,
    depth: Int,
    inLink: Boolean,
    output: AnnotatedString.Builder,
    users: Map<String, User>,
) {
    // Limits nesting depth of the Markdown tree
    if (depth > 24) return
    // Anything deeper than 24 levels is dropped entirely, text included.
    when (node) {
        is Text -> if (inLink) {
            output.append(node.literal)
        } else {
            // Same URL shape as the URL branch of protectedMentions; the Regex is built again for
            // every Text node.
            val urlPattern = Regex("(?:https?://|www\\.)[^\\s<>]+", RegexOption.IGNORE_CASE)
            var cursor = 0
            urlPattern.findAll(node.literal).forEach { match ->
                output.appendMentionText(node.literal.substring(cursor, match.range.first), users)
                val visible = match.value.trimEnd('.', ',', ';', ')', ']', '!', '?')
                // A candidate that fails the check is still shown, just without annotation or
                // underline.
                val destination = safeMessageURL(visible)
                if (destination != null) {
                    output.pushStringAnnotation("URL", destination)
                    output.pushStyle(SpanStyle(textDecoration = TextDecoration.Underline))
                    output.append(visible)
                    output.pop(); output.pop()
                } else {
                    output.append(visible)
                }
                output.append(match.value.removePrefix(visible))
                cursor = match.range.last + 1
            }
            // Only the gaps between URLs and the tail after the last one are scanned for mentions,
            // never the URL text itself.
            output.appendMentionText(node.literal.substring(cursor), users)
        }
        is StrongEmphasis -> output.renderStyled(node, depth, inLink, users, SpanStyle(fontWeight = FontWeight.Bold))
        is Emphasis -> output.renderStyled(node, depth, inLink, users, SpanStyle(fontStyle = FontStyle.Italic))
        is Strikethrough -> output.renderStyled(node, depth, inLink, users, SpanStyle(textDecoration = TextDecoration.LineThrough))
        is Code -> { output.pushStyle(SpanStyle(fontFamily = FontFamily.Monospace)); output.append(node.literal); output.pop() }
        is FencedCodeBlock -> { output.pushStyle(SpanStyle(fontFamily = FontFamily.Monospace)); output.append(node.literal); output.pop() }
        is IndentedCodeBlock -> { output.pushStyle(SpanStyle(fontFamily = FontFamily.Monospace)); output.append(node.literal); output.pop() }
        is HtmlInline -> output.append(node.literal)
        is HtmlBlock -> output.append(node.literal)
        is Image -> { output.append("!["); renderChildren(node, depth, inLink, output, users); output.append("](${node.destination})") }
        is Link -> {
            // A rejected destination leaves the label as plain text; the children are still
            // rendered with inLink set because the node is a Link.
            val destination = safeMessageURL(node.destination)
            if (destination != null) { output.pushStringAnnotation("URL", destination); output.pushStyle(SpanStyle(textDecoration = TextDecoration.Underline)) }
            renderChildren(node, depth, inLink, output, users)
            if (destination != null) { output.pop(); output.pop() }
        }
        is SoftLineBreak, is HardLineBreak -> output.append('\n')
        is Heading -> { output.pushStyle(SpanStyle(fontWeight = FontWeight.Bold)); renderChildren(node, depth, inLink, output, users); output.pop(); output.append('\n') }
        is Paragraph -> { renderChildren(node, depth, inLink, output, users); output.append('\n') }
        is ListItem -> { output.append("• "); renderChildren(node, depth, inLink, output, users) }
        is ThematicBreak -> output.append("—\n")
        else -> renderChildren(node, depth, inLink, output, users)
    }
}

/**
 * The builder copies the source, so styles and string annotations survive; only "URL" and
 * "MENTION" annotations gain link objects covering the same ranges.
 */
internal fun semanticMessageLinks(
    source: AnnotatedString,
    styles: TextLinkStyles? = null,
    onMention: (String) -> Unit = {},
    onOpen: (String) -> Unit,
): AnnotatedString {
    val builder = AnnotatedString.Builder(source)
    source.getStringAnnotations("URL", 0, source.length).forEach { range ->
        val destination = safeMessageURL(range.item) ?: return@forEach
        builder.addLink(
            LinkAnnotation.Url(destination, styles) { link ->
                (link as? LinkAnnotation.Url)?.url?.let { safeMessageURL(it) }?.let(onOpen)
            },
            range.start,
            range.end,
        )
    }
    // Mentions get no URL check; the tag is "mention:" plus the user id, and a click hands the
    // bare id to onMention.
    source.getStringAnnotations("MENTION", 0, source.length).forEach { range ->
        builder.addLink(
            LinkAnnotation.Clickable("mention:${range.item}", styles) { onMention(range.item) },
            range.start,
            range.end,
        )
    }
    return builder.toAnnotatedString()
}

@Composable
internal fun NativeMessageText(
    text: String,
    mentionUsers: List<User> = emptyList(),
    onMentionClick: (User) -> Unit = {},
    onLongPress: () -> Unit = {},
) {
    // These states let lambdas remembered further down read the newest users and callbacks without
    // being rebuilt.
    val latestUsers by rememberUpdatedState(mentionUsers)
    val latestMentionClick by rememberUpdatedState(onMentionClick)
    val latestLongPress by rememberUpdatedState(onLongPress)
    val uriHandler = LocalUriHandler.current
    // Keyboard activation path: a "mention:" value looks up the user by id and calls the click
    // handler, anything else is checked again and opened, with exceptions from openUri swallowed.
    val openUrl = remember(uriHandler) {
        { raw: String ->
            if (raw.startsWith("mention:")) latestUsers.firstOrNull { it.id == raw.removePrefix("mention:") }?.let(latestMentionClick)
            else safeMessageURL(raw)?.let { runCatching { uriHandler.openUri(it) } }
            // Makes the lambda return Unit whichever branch ran.
            Unit
        }
    }
    val contentColor = LocalContentColor.current
    // Links are always drawn at full opacity, even when the content color is translucent.
    val linkColor = contentColor.copy(alpha = 1f)
    val focusColors = MaterialTheme.colorScheme.focusedMessageLinkColors(linkColor)
    val linkStyle = remember(linkColor, focusColors) {
        TextLinkStyles(
            style = SpanStyle(color = linkColor, textDecoration = TextDecoration.Underline),
            focusedStyle = SpanStyle(
                color = focusColors.text,
                background = focusColors.background,
                textDecoration = TextDecoration.Underline,
            ),
        )
    }
    // The annotated text is rebuilt only when the message, handler, link style or user list
    // changes; mention clicks still read latestUsers.
    val baseText = remember(text, uriHandler, linkStyle, mentionUsers) { semanticMessageLinks(
        richMessageText(text, mentionUsers),
        styles = linkStyle,
        onMention = { id -> latestUsers.firstOrNull { it.id == id }?.let(latestMentionClick) },
        onOpen = { raw -> runCatching { uriHandler.openUri(raw) } },
    ) }
    // A new keyboard object is made for each baseText, so its selection never points into an
    // outdated string.
    val keyboard = remember(baseText) { MessageLinkKeyboard(baseText) }
    var wholeFocused by remember { mutableStateOf(false) }
    // Holds the key code and URL of an activation key pressed on a selected link; it is cleared
    // when baseText changes.
    var keyDown by remember(baseText) { mutableStateOf<Pair<Int, String>?>(null) }
    // Filled by onTextLayout and used to map touches to character offsets; it stays null until the
    // first layout, so earlier touches are ignored.
    var layout by remember(text) { mutableStateOf<TextLayoutResult?>(null) }
    // Keeps the keyboard's focus state in step with wholeFocused each time either changes.
    LaunchedEffect(keyboard, wholeFocused) { if (wholeFocused) keyboard.focus() else keyboard.blur() }
    val handleKeys = remember(keyboard, openUrl) {
        { event: KeyEvent ->
            val keyCode = event.nativeKeyEvent.keyCode
            // Enter, numpad Enter and D-pad center all count as activation.
            val activation = keyCode == android.view.KeyEvent.KEYCODE_DPAD_CENTER
                || keyCode == android.view.KeyEvent.KEYCODE_NUMPAD_ENTER
                || keyCode == android.view.KeyEvent.KEYCODE_ENTER
            when {
                // Checked first, so the actions shortcut works whether or not a link is selected.
                event.type == KeyEventType.KeyDown && (event.key == Key.Menu || (event.key == Key.F10 && event.isShiftPressed)) -> {
                    latestLongPress()
                    true
                }
                // Both key-down and key-up are consumed; repeats are skipped by repeatCount == 0,
                // so holding the key does not overwrite the pending pair.
                wholeFocused && keyboard.selected != null && activation -> {
                    // The link opens on key release, only if the same key was pressed while it was selected
                    if (event.type == KeyEventType.KeyDown && event.nativeKeyEvent.repeatCount == 0) keyDown = keyCode to keyboard.selected!!.url
                    if (event.type == KeyEventType.KeyUp) {
                        val pressed = keyDown
                        keyDown = null
                        // Nothing opens if the release comes from a different key or the system
                        // marked the event canceled.
                        if (pressed != null && pressed.first == keyCode && !event.nativeKeyEvent.isCanceled) openUrl(pressed.second)
                    }
                    true
                }
                // Right moves by +1 and left by -1 on key-down only; key-up is also consumed,
                // since the branch returns true.
                wholeFocused && keyboard.links.isNotEmpty() && (event.key == Key.DirectionLeft || event.key == Key.DirectionRight) -> {
                    if (event.type == KeyEventType.KeyDown) keyboard.move(if (event.key == Key.DirectionRight) 1 else -1)
                    true
                }
                else -> false
            }
        }
    }
    // Losing focus drops any pending key press; the keyboard is blurred only when neither this
    // node nor a child still has focus.
    val handleFocus = remember(keyboard) {
        { state: FocusState ->
            wholeFocused = state.isFocused
            if (!state.isFocused) keyDown = null
            if (state.isFocused) keyboard.focus() else if (!state.hasFocus) keyboard.blur()
        }
    }
    // Draws the focused-link style over the selected range; with no selection, or when unfocused,
    // baseText is shown unchanged.
    val displayText = remember(baseText, keyboard.selected, wholeFocused, focusColors) {
        val selected = keyboard.selected
        if (wholeFocused && selected != null) {
            AnnotatedString.Builder(baseText).apply {
                addStyle(
                    SpanStyle(
                        color = focusColors.text,
                        background = focusColors.background,
                        textDecoration = TextDecoration.Underline,
                    ),
                    selected.start,
                    selected.end,
                )
            }.toAnnotatedString()
        } else baseText
    }
    // Key handling is attached before focusable, and a plain border marks focus only when the
    // message has no links to highlight.
    BasicText(
        text = displayText,
        modifier = Modifier
            .onPreviewKeyEvent(handleKeys)
            .onFocusChanged(handleFocus)
            .focusable()
            .then(if (wholeFocused && keyboard.links.isEmpty()) Modifier.border(1.dp, linkColor) else Modifier)
            .semantics {
                // Exposes the long-press action to accessibility services with its label.
                onLongClick(label = "Действия сообщения") { latestLongPress(); true }
                if (wholeFocused && keyboard.selected != null) {
                    // The position is 1-based: index 0 of three links reads "Ссылка 1 из 3".
                    stateDescription = "Ссылка ${keyboard.index + 1} из ${keyboard.links.size}. Enter — открыть, стрелки — выбрать ссылку"
                }
            }
            .pointerInput(baseText) {
                // Timeout and touch slop come from the platform's view configuration.
                val longPressTimeout = viewConfiguration.longPressTimeoutMillis
                val touchSlop = viewConfiguration.touchSlop
                awaitEachGesture {
                    // The Initial pass sees the press before the text's own link handling, and
                    // requireUnconsumed = false still catches presses other handlers already
                    // consumed.
                    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
                    val offset = layout?.getOffsetForPosition(down.position) ?: return@awaitEachGesture
                    // Presses outside a link return here and are left to other handlers.
                    if (baseText.getLinkAnnotations(offset, offset).isEmpty()) return@awaitEachGesture
                    // Returns null only when the pointer is still held still on the link after the timeout
                    val releasedEarly = withTimeoutOrNull(longPressTimeout) {
                        var active = true
                        while (active) {
                            val event = awaitPointerEvent(PointerEventPass.Initial)
                            val change = event.changes.find { it.id == down.id }
                            // The wait ends early, yielding true, once the finger lifts, moves
                            // beyond touch slop or a second pointer goes down.
                            active = change != null && change.pressed && (change.position - down.position).getDistance() <= touchSlop && event.changes.count { it.pressed } <= 1
                        }
                        true
                    }
                    // Only a press held still for the full timeout counts as a long press; after
                    // the callback every event is consumed until all pointers lift, so releasing
                    // does not also click the link.
                    if (releasedEarly == null) {
                        latestLongPress()
                        do {
                            val event = awaitPointerEvent(PointerEventPass.Initial)
                            event.changes.forEach { change -> change.consume() }
                        } while (event.changes.any { it.pressed })
                    }
                }
            },
        style = MaterialTheme.typography.bodyLarge.copy(color = contentColor),
        onTextLayout = { layout = it },
    )
}
