/*
 * Draws the profile settings list and starts loading when the profile changes. It first sets dark
 * dialog system bars and runs a remembered load effect keyed on the identity key. It then lays out
 * a lazy column with an avatar header, an optional error row, an optional loading row, rows of
 * three presets, and an image-pick button with a format hint. Every branch reads the shared editor
 * state, and the button runs an image pick through the model before the launcher.
 */
package ru.zenronor.android

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlin.collections.chunked

internal class ProfileSettingsContent(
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
        val identityKey = identity.key
        // Keying remember on editor and model keeps one effect object across recompositions, so a
        // rebuild happens only when either dependency changes.
        val loadState = remember(editor, model) {
            ProfileSettingsEffect(model, editor)
        }
        // Restarts only when the profile identity changes.
        LaunchedEffect(identityKey) {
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
