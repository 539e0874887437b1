/*
 * Renders a profile's password-change entry point and the full-screen form it opens, both driven
 * by the shared password-change model taken from the repository. Tapping the button first calls
 * open on the model with the profile identity, then raises a local flag. The form is shown only
 * while that flag is set and the model's state belongs to the same identity. The form keeps the
 * three password inputs locally and reads busy, loading, availability and error from the model
 * state. Every way out of the form clears the inputs and closes the model before the flag drops.
 */
package ru.zenronor.android

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.util.Locale

@Composable
fun ProfilePasswordSettings(repo: AppRepository, identity: ProfileIdentity) {
    // Keyed by the identity key, so a different profile starts with the form closed;
    // rememberSaveable keeps the flag across configuration changes.
    val open = rememberSaveable(identity.key) { mutableStateOf(false) }
    val model = repo.profilePasswordChange
    val state by model.state.collectAsStateWithLifecycle()
    // The model is opened before the flag is set, so that by the time the form can appear the
    // state already refers to this identity.
    TextButton(onClick = { model.open(identity); open.value = true }) {
        Text("Сменить пароль", color = MaterialTheme.colorScheme.error)
    }
    // The model is shared through the repository, so its state may still belong to another
    // profile; the identity check keeps one profile's form from showing another's state.
    if (open.value && state.identity == identity) {
        ProfilePasswordForm(state, model) {
            model.close()
            open.value = false
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ProfilePasswordForm(
    state: ProfilePasswordState,
    model: ProfilePasswordChangeModel,
    onClose: () -> Unit,
) {
    // Plain remember rather than rememberSaveable keeps the typed passwords out of saved instance
    // state, so they are lost when the activity is recreated.
    var current by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var repeated by remember { mutableStateOf("") }
    // All exits go through here, so the inputs are wiped before the model is closed and the dialog
    // flag drops.
    fun clearAndClose() {
        current = ""; password = ""; repeated = ""
        onClose()
    }
    // Outside taps are ignored while a change request is busy.
    Dialog(
        onDismissRequest = { if (!state.busy) clearAndClose() },
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        DarkDialogSystemBars()
        // Back presses follow the same busy rule as dismissal.
        BackHandler { if (!state.busy) clearAndClose() }
        // The close icon is disabled while busy, so all three exits stay blocked during a request.
        Scaffold(topBar = {
            TopAppBar(
                title = {},
                navigationIcon = {
                    IconButton(onClick = ::clearAndClose, enabled = !state.busy) {
                        Icon(Icons.Default.Close, contentDescription = "Закрыть")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background),
            )
        }, containerColor = MaterialTheme.colorScheme.background) { padding ->
            LazyColumn(
                Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .consumeWindowInsets(padding)
                    .imePadding(),
                contentPadding = PaddingValues(horizontal = 24.dp, vertical = 20.dp),
                verticalArrangement = Arrangement.spacedBy(18.dp),
            ) {
                item {
                    Text("Смена пароля", style = MaterialTheme.typography.headlineMedium)
                    Spacer(Modifier.height(8.dp))
                    Text("После смены на всех устройствах завершатся все сессии, включая это устройство.")
                }
                item { ProfilePasswordField(current, { current = it }, "Текущий пароль", !state.busy) }
                item {
                    ProfilePasswordField(password, { password = it }, "Новый пароль", !state.busy)
                    Text("От 8 символов · не больше 512 байт UTF-8", Modifier.padding(top = 8.dp), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                item {
                    ProfilePasswordField(repeated, { repeated = it }, "Повторите новый пароль", !state.busy)
                    // The mismatch warning waits until something is typed in the repeat field, so
                    // an empty field shows no error.
                    if (repeated.isNotEmpty() && password != repeated) Text("Пароли не совпадают", color = MaterialTheme.colorScheme.error)
                }
                if (state.loading) item { CircularProgressIndicator() }
                if (state.error.isNotEmpty()) item { Text(state.error, color = MaterialTheme.colorScheme.error) }
                // Retry appears only when the change is unavailable and no load is running, so it
                // never overlaps the spinner.
                if (!state.available && !state.loading) item { TextButton(onClick = model::reload, enabled = !state.busy) { Text("Проверить снова") } }
                // Submitting needs every gate at once: not busy, not loading, available, and
                // passwordChangeError returning null for the three inputs. For example, an
                // available state with matching valid inputs still stays disabled while loading is
                // true.
                item {
                    Button(
                        onClick = { model.change(current, password, repeated) },
                        Modifier.fillMaxWidth().heightIn(min = 50.dp),
                        enabled = !state.busy && !state.loading && state.available && passwordChangeError(current, password, repeated) == null,
                    ) {
                        // While busy the button shows a small spinner before its label, so the
                        // in-progress state is visible on the button itself.
                        if (state.busy) {
                            CircularProgressIndicator(Modifier.size(20.dp))
                            Spacer(Modifier.width(10.dp))
                        }
                        Text(if (state.busy) "Меняем пароль…" else "Сменить пароль и выйти")
                    }
                }
            }
        }
    }
}

@Composable
private fun ProfilePasswordField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    enabled: Boolean,
) {
    // Each field keeps its own visibility toggle, so revealing one password leaves the other two
    // masked.
    var visible by remember { mutableStateOf(false) }
    // Input is cut to its first 512 characters by take, which counts UTF-16 chars, so pasting 600
    // characters keeps the first 512.
    OutlinedTextField(
        value,
        { onValueChange(it.take(512)) },
        Modifier.fillMaxWidth(),
        enabled = enabled,
        label = { Text(label) },
        trailingIcon = {
            IconButton({ visible = !visible }) {
                // The icon description joins a show or hide prefix with the field label lowercased
                // under Locale.ROOT, so the result does not depend on the device locale.
                Icon(
                    if (visible) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                    (if (visible) "Скрыть " else "Показать ") + label.lowercase(Locale.ROOT),
                )
            }
        },
        visualTransformation = if (visible) VisualTransformation.None else PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        singleLine = true,
    )
}
