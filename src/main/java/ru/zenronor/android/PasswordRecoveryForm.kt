/*
 * Renders a two-stage password recovery screen. First the user enters an email and requests a
 * code. Once the state carries a receipt, the user enters the emailed code and a new password
 * twice. Server work goes through model.begin, model.confirm and model.resend.
 * PasswordRecoveryState supplies availability, the busy flag, error text and the millisecond
 * deadlines that gate each button, and a local clock refreshed twice a second drives the countdown
 * and expiry checks.
 */
package ru.zenronor.android

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

@Composable
fun PasswordRecoveryForm(
    state: PasswordRecoveryState,
    initialEmail: String,
    model: PasswordRecoveryModel,
    retryCapability: () -> Unit,
    onCancel: () -> Unit,
) {
    // Keyed on the server, so switching servers restarts the email. rememberSaveable keeps it
    // across recreation. An initialEmail without '@' is dropped and the field starts empty.
    var email by rememberSaveable(state.server) {
        mutableStateOf(initialEmail.takeIf { it.contains('@') }.orEmpty())
    }
    // Keyed on server and verificationId, so a new receipt clears the code and both passwords.
    // Plain remember keeps these values out of saved instance state.
    var password by remember(state.server, state.receipt?.verificationId) { mutableStateOf("") }
    var repeated by remember(state.server, state.receipt?.verificationId) { mutableStateOf("") }
    var code by remember(state.server, state.receipt?.verificationId) { mutableStateOf("") }

    // Clears the typed secrets before handing control to onCancel, so back and the Cancel button
    // behave the same.
    fun resetAndCancel() {
        password = ""; repeated = ""; code = ""
        onCancel()
    }
    // Milliseconds from the monotonic nanoTime clock. The comparisons below only hold if the
    // state's deadlines use this same base.
    val now = remember { mutableLongStateOf(System.nanoTime() / 1_000_000) }
    // Keyed on Unit, so one loop runs for the whole composition and ticks every 500 ms to
    // re-evaluate the countdown and expiry.
    LaunchedEffect(Unit) { while (true) { now.longValue = System.nanoTime() / 1_000_000; delay(500) } }
    BackHandler { resetAndCancel() }
    // Rounds the wait up to whole seconds. For example, 1001 ms left gives (1001+999)/1000 = 2,
    // 1000 ms gives 1, and any past deadline is clamped to 0.
    val remaining = ((state.resendAtMillis - now.longValue + 999) / 1000).coerceAtLeast(0)
    // Expiry only counts once a code has been issued.
    val expired = state.receipt != null && now.longValue >= state.expiresAtMillis

    LazyColumn(
        Modifier.fillMaxSize().padding(horizontal = 24.dp),
        contentPadding = PaddingValues(vertical = 32.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        item { Text("Восстановление пароля", style = MaterialTheme.typography.headlineSmall) }
        item { Text("Укажите адрес электронной почты аккаунта, чтобы получить код подтверждения.") }
        // The message depends on whether a code was already sent. The confirm button does not
        // check availability, so a received code can still be used.
        if (!state.available) item {
            Text(
                if (state.receipt == null) "Восстановление по почте сейчас недоступно на этом сервере. Попробуйте проверить доступность ещё раз."
                else "Отправка новых кодов сейчас недоступна. Полученный код можно подтвердить до окончания срока действия.",
            )
            TextButton(retryCapability) { Text("Проверить доступность") }
        }
        val receipt = state.receipt
        if (receipt == null) {
            item {
                OutlinedTextField(
                    email,
                    { email = it.take(254) },
                    Modifier.fillMaxWidth(),
                    enabled = !state.busy,
                    label = { Text("Адрес электронной почты") },
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Email,
                        autoCorrectEnabled = false,
                    ),
                    singleLine = true,
                )
            }
            item {
                Button(
                    { model.begin(email) },
                    Modifier.fillMaxWidth().heightIn(min = 48.dp),
                    enabled = state.available && !state.busy && email.isNotBlank() && remaining == 0L,
                ) {
                    Text(
                        when {
                            state.busy -> "Отправляем…"
                            remaining > 0 -> "Повторить через $remaining с"
                            else -> "Получить код"
                        },
                    )
                }
            }
        } else item {
            Text(receipt.email)
            Text(
                if (expired) "Срок действия кода истёк. Запросите новый." else "Код действует 15 минут. После смены пароля потребуется войти заново на всех устройствах.",
                style = MaterialTheme.typography.bodySmall,
            )
        }
        if (receipt != null) {
            item {
                OutlinedTextField(
                    code,
                    { code = it.filter(Char::isDigit).take(6) },
                    Modifier.fillMaxWidth(),
                    enabled = !state.busy,
                    label = { Text("Код из письма") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    singleLine = true,
                )
            }
            item {
                OutlinedTextField(
                    password,
                    { password = it.take(512) },
                    Modifier.fillMaxWidth(),
                    enabled = !state.busy,
                    label = { Text("Новый пароль") },
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    singleLine = true,
                )
            }
            item {
                OutlinedTextField(
                    repeated,
                    { repeated = it.take(512) },
                    Modifier.fillMaxWidth(),
                    enabled = !state.busy,
                    label = { Text("Повторите пароль") },
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    singleLine = true,
                )
                Text("Минимум 8 символов", style = MaterialTheme.typography.bodySmall)
                // The mismatch warning waits until the second field has any text.
                if (repeated.isNotEmpty() && password != repeated) {
                    Text("Пароли не совпадают", color = MaterialTheme.colorScheme.error)
                }
            }
            item {
                Button(
                    { model.confirm(code, password) },
                    Modifier.fillMaxWidth().heightIn(min = 48.dp),
                    enabled = !state.busy && !expired && now.longValue >= state.retryAtMillis &&
                        validEmailCode(code) && validRecoveryPassword(password) && password == repeated,
                ) { Text(if (state.busy) "Меняем пароль…" else "Сменить пароль") }
            }
            item {
                TextButton(
                    model::resend,
                    enabled = state.available && !state.busy && remaining == 0L,
                ) {
                    Text(
                        if (remaining > 0) "Отправить код ещё раз через $remaining с"
                        else "Отправить код ещё раз",
                    )
                }
            }
        }
        // An empty error string hides the row.
        if (state.error.isNotEmpty()) item {
            Text(
                state.error,
                color = MaterialTheme.colorScheme.error,
            )
        }
        item {
            TextButton(::resetAndCancel) { Text("Отмена") }
            // Shows which server the recovery targets.
            Text(state.server, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
    }
}
