/*
 * Draws the profile avatar sheet and starts loading when the profile changes. It first sets dark
 * dialog system bars and runs a remembered load effect keyed on the identity key. It then lays out
 * a lazy column with an avatar header, an optional error row, an optional loading row, rows of
 * three presets, and an image-pick button with a format hint. Every branch reads the shared editor
 * state, and the button runs an image pick through the model before the launcher. The rows it
 * uses are below: the sheet header, the error row with a retry, the spinner, a row of presets
 * (the current one outlined) and the pick button's label.
 */
package ru.zenronor.android

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.TextButton
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlin.collections.chunked

internal class ProfileAvatarSheet(
    private val identity: ProfileIdentity,
    private val editor: State<ProfileEditorState>,
    private val model: ProfileAvatarViewModel,
    private val avatars: MutableState<Boolean>,
    private val session: Session,
    private val imagePicker: ManagedActivityResultLauncher<String, Uri?>
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        DarkDialogSystemBars()
        // Keying remember on editor and model keeps one effect object across recompositions, so a
        // rebuild happens only when either dependency changes.
        val loadState = remember(editor, model) {
            ProfileSettingsEffect(model, editor)
        }
        // Restarts only when the profile identity changes.
        LaunchedEffect(identity.key) {
            loadState()
        }

        LazyColumn(
            modifier = Modifier.fillMaxWidth(),
            contentPadding = PaddingValues(start = 20.dp, end = 20.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            item { ProfileSettingsAvatarHeader(avatars, editor) }
            // An empty error string means no error, so the row is shown only when some text is
            // present.
            if (editor.value.error.isNotEmpty()) {
                item { ProfileSettingsErrorRow(model, editor) }
            }
            // The loading row appears only while the editor reports loading, and other items stay
            // visible below it.
            if (editor.value.loading) {
                item { ProfileSettingsLoading() }
            }
            // One list item per row of three presets.
            items(editor.value.presets.chunked(3).size) { rowIndex ->
                ProfileSettingsPresetRow(rowIndex, editor, session, model)
            }
            item {
                // The button is disabled while the editor is busy, so a second pick cannot start
                // during ongoing work.
                Button(
                    onClick = remember(model, imagePicker) {
                        {
                            // The model decides whether a pick may start; when beginPick returns
                            // false the system picker is not opened. The launcher receives an
                            // image MIME pattern as its input.
                            if (model.beginPick()) {
                                imagePicker.launch("image/*")
                            }
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 50.dp),
                    enabled = !editor.value.busy
                ) {
                    ProfileSettingsPickButtonLabel(editor)
                }
                // This static hint sits under the button in the same list item, so both always
                // appear together.
                Text(
                    "PNG, JPEG или GIF · до 4 МБ",
                    modifier = Modifier.padding(top = 8.dp),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
}

/**
 * Loads the presets when the sheet opens, unless a save is running, whose end the load would
 * otherwise report early.
 */
internal class ProfileSettingsEffect(
    private val model: ProfileAvatarViewModel,
    private val editor: State<ProfileEditorState>
) {
    suspend operator fun invoke() {
        if (!editor.value.busy) model.reload()
    }
}

@Composable
internal fun ProfileSettingsAvatarHeader(avatars: MutableState<Boolean>, editor: State<ProfileEditorState>) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text("Аватар профиля", Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
        // Closing is blocked while busy, like the sheet's own dismissal.
        IconButton(onClick = { avatars.value = false }, enabled = !editor.value.busy) {
            Icon(Icons.Default.Close, "Закрыть")
        }
    }
}

@Composable
internal fun ProfileSettingsErrorRow(model: ProfileAvatarViewModel, editor: State<ProfileEditorState>) {
    Column {
        Text(editor.value.error, color = MaterialTheme.colorScheme.error)
        TextButton(onClick = model::reload, enabled = !editor.value.busy) { Text("Повторить") }
    }
}

@Composable
internal fun ProfileSettingsLoading() {
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
}

@Composable
internal fun ProfileSettingsPresetRow(
    rowIndex: Int,
    editor: State<ProfileEditorState>,
    session: Session,
    model: ProfileAvatarViewModel
) {
    val row = editor.value.presets.chunked(3).getOrNull(rowIndex).orEmpty()
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        row.forEach { preset ->
            val current = preset.avatar == session.user.avatar
            Column(
                Modifier
                    .weight(1f)
                    .clickable(enabled = !editor.value.busy && !current) { model.choose(preset) },
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                val ring = if (current) Modifier.border(3.dp, MaterialTheme.colorScheme.primary, CircleShape) else Modifier
                UserAvatar(User(session.user.id, preset.name, session.user.username, preset.avatar), session, 72.dp, ring)
                Text(preset.name, style = MaterialTheme.typography.bodySmall, textAlign = TextAlign.Center, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        // Empty cells keep the last row's presets the same width as the full rows above.
        repeat(3 - row.size) { Box(Modifier.weight(1f)) }
    }
}

@Composable
internal fun ProfileSettingsPickButtonLabel(editor: State<ProfileEditorState>) {
    Text(if (editor.value.busy) "Сохраняем…" else "Загрузить изображение")
}
