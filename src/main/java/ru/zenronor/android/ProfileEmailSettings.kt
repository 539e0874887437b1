/*
 * Shows the account's email with its loading, verified and error states, plus a two-step dialog
 * for binding or changing it. Step one collects the new address and the current password and calls
 * model.begin. Once the view model's state holds a receipt, the dialog switches to code entry,
 * which calls model.confirm, and resending goes to model::resend. Text fields and the editing flag
 * are local remembered state. Loading, busy, error, receipt and revision come from the view
 * model's state flow.
 */
package ru.zenronor.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

@Composable
fun ProfileEmailSettings(repo: AppRepository, identity: ProfileIdentity) {
    // The key includes identity.key so each profile gets its own view model instance. Without it,
    // viewModel would return the instance already built for an earlier identity, because the
    // factory only runs when an instance is first created.
    val model = viewModel<ProfileEmailViewModel>(
        key = "email-${identity.key}",
        factory = remember(identity.key) {
            object : ViewModelProvider.Factory {
                /**
                 * The factory ignores modelClass and always builds ProfileEmailViewModel, so the
                 * cast holds only when that class is the one requested.
                 */
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    ProfileEmailViewModel(repo, identity) as T
            }
        }
    )
    val profile by model.state.collectAsStateWithLifecycle()
    // Every local field is keyed on identity.key, so switching profiles resets the dialog and
    // drops any typed password rather than carrying it over to another account.
    val editing = remember(identity.key) { mutableStateOf(false) }
    val email = remember(identity.key) { mutableStateOf("") }
    val password = remember(identity.key) { mutableStateOf("") }
    val code = remember(identity.key) { mutableStateOf("") }
    // This reruns on the first composition and whenever the identity, the verification id or the
    // revision changes. When a receipt exists, it wipes the password after begin has produced a
    // code and clears a stale code after each new revision.
    LaunchedEffect(identity.key, profile.receipt?.verificationId, profile.revision) {
        if (profile.receipt != null) {
            password.value = ""
            code.value = ""
        }
    }
    val info = profile.info
    // While loading, the placeholder wins. A blank stored email such as "  " fails takeIf, becomes
    // null and falls through the elvis to the not-bound text.
    val currentEmail = if (profile.loading) "Загружаем…" else info?.email?.takeIf { it.isNotBlank() } ?: "Не привязана"
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Электронная почта", style = MaterialTheme.typography.titleMedium)
        Text(currentEmail)
        if (info?.verified == true) {
            Text("Подтверждена", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
        // Errors appear here only while the dialog is closed; while editing, the dialog body shows
        // them instead, so they never appear twice.
        if (profile.error.isNotEmpty() && !editing.value) {
            Text(profile.error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
        // The address is prefilled from pendingEmail before the current email, so reopening the
        // dialog resumes an unconfirmed address.
        TextButton(
            enabled = !profile.loading,
            onClick = {
                email.value = profile.info?.pendingEmail ?: profile.info?.email.orEmpty()
                password.value = ""; code.value = ""; editing.value = true
            }
        ) { Text(if (!profile.info?.email.isNullOrBlank()) "Изменить почту" else "Привязать почту") }
    }
    if (editing.value) {
        AlertDialog(
            onDismissRequest = {
                if (!profile.busy) { editing.value = false; model.cancel(); password.value = ""; code.value = "" }
            },
            title = { Text(if (profile.receipt == null) "Почта аккаунта" else "Подтвердите почту") },
            text = {
                Column(
                    modifier = Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    val receipt = profile.receipt
                    if (receipt == null) {
                        // Input is truncated to 254 characters; the password field below is
                        // truncated to 512.
                        OutlinedTextField(
                            value = email.value, onValueChange = { email.value = it.take(254) },
                            enabled = !profile.busy, label = { Text("Адрес") },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                            singleLine = true
                        )
                        OutlinedTextField(
                            value = password.value, onValueChange = { password.value = it.take(512) },
                            enabled = !profile.busy, label = { Text("Текущий пароль") },
                            visualTransformation = PasswordVisualTransformation(),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                            singleLine = true
                        )
                        Text("Адрес изменится только после подтверждения кода из письма.", style = MaterialTheme.typography.bodySmall)
                    } else {
                        Text("Код отправлен на ${receipt.email}")
                        // Only digits are kept, at most six: pasting "12-34 56x7" leaves "123456".
                        OutlinedTextField(
                            value = code.value, onValueChange = { code.value = it.filter(Char::isDigit).take(6) },
                            enabled = !profile.busy, label = { Text("6-значный код") },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                            singleLine = true
                        )
                        // The button gets the receipt, the revision and the busy flag so it can
                        // decide its own enabled state, and model::resend as its action.
                        ResendEmailButton(receipt, profile.revision, profile.busy, model::resend)
                    }
                    if (profile.error.isNotEmpty()) {
                        Text(profile.error, color = MaterialTheme.colorScheme.error)
                    }
                }
            },
            confirmButton = {
                TextButton(
                    enabled = !profile.busy && if (profile.receipt == null) email.value.isNotBlank() && password.value.isNotBlank() else validEmailCode(code.value),
                    onClick = {
                        if (profile.receipt == null) model.begin(email.value, password.value) else model.confirm(code.value) {
                            // This success callback, passed to confirm, closes the dialog and
                            // clears the secrets; when it runs is up to the view model.
                            editing.value = false; password.value = ""; code.value = ""
                        }
                    }
                ) { Text(if (profile.busy) "Подождите…" else if (profile.receipt == null) "Получить код" else "Подтвердить") }
            },
            dismissButton = {
                TextButton(
                    enabled = !profile.busy,
                    onClick = { editing.value = false; model.cancel(); password.value = ""; code.value = "" }
                ) { Text("Отмена") }
            }
        )
    }
}
