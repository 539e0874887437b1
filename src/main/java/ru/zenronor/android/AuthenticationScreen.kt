/*
 * Renders the account authentication screen as one of three views. While the password recovery
 * state is active it shows the recovery form; when AppState holds a registration receipt it shows
 * e-mail confirmation; otherwise it shows a combined login and registration form. Field text lives
 * in local Compose state: server, email, login and mode use rememberSaveable, while password and
 * code use plain remember. Effects reload e-mail capabilities when the server changes and clear
 * secret fields after recovery or a new receipt. ResendEmailButton counts down per receipt before
 * allowing a resend.
 */
package ru.zenronor.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

@Composable
internal fun AccountAuthentication(s: AppState, repo: AppRepository) {
    var server by rememberSaveable { mutableStateOf("https://server.example") }
    var email by rememberSaveable { mutableStateOf("") }
    var login by rememberSaveable { mutableStateOf("") }
    // Password and verification code use plain remember, so they are not written to saved instance
    // state and start empty after the activity is recreated.
    var password by remember { mutableStateOf("") }
    var verificationCode by remember { mutableStateOf("") }
    var registrationMode by rememberSaveable { mutableStateOf(false) }
    val recovery by repo.passwordRecovery.state.collectAsState()
    // Debounce server edits before asking the server for its e-mail capabilities.
    LaunchedEffect(server) {
        // A new server value cancels the running effect, so two keystrokes 200 ms apart give one
        // load, for the final address only.
        delay(350)
        repo.loadEmailCapabilities(server)
    }
    // Keyed on both completion fields so it reruns when recovery finishes. It acts only on a
    // non-empty completedEmail: it copies that address into the email field, returns to login mode
    // and clears both secrets. It then consumes the completion and shows the message through
    // repo.error.
    LaunchedEffect(recovery.completion, recovery.completedEmail) {
        if (recovery.completedEmail.isNotEmpty()) {
            email = recovery.completedEmail
            registrationMode = false
            password = ""
            verificationCode = ""
            repo.passwordRecovery.consumeCompletion()
            repo.error("Пароль изменён. Войдите с новым паролем.")
        }
    }
    // The revision key lets the effect rerun and clear secrets even when a reissued receipt keeps
    // the same verificationId.
    LaunchedEffect(s.registrationReceipt?.verificationId, s.registrationReceiptRevision) {
        if (s.registrationReceipt != null) {
            password = ""
            verificationCode = ""
        }
    }
    if (recovery.active) {
        PasswordRecoveryForm(
            recovery = recovery,
            requestedEmail = email,
            state = repo.passwordRecovery,
            onRetryPolicy = { repo.loadEmailCapabilities(server) },
            onBack = {
                repo.authenticationModeChanged()
                registrationMode = false
                password = ""
                verificationCode = ""
            },
        )
        // Returning here skips composing the login form entirely while recovery is active.
        return
    }
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(horizontal = 24.dp),
        contentPadding = PaddingValues(vertical = 32.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        item { Header() }
        // Reading the receipt once into a local lets the null check smart-cast it for the item
        // lambdas below.
        val receipt = s.registrationReceipt
        if (receipt != null) {
            item { ReceiptCard(receipt) }
            item { ReceiptCodeField(s, verificationCode) { verificationCode = it.digitsOnly(6) } }
            item {
                AppButton(
                    label = "Подтвердить почту",
                    onClick = {
                        repo.completeRegistration(verificationCode) {
                            verificationCode = ""
                        }
                    },
                    enabled = verificationCode.length == 6 && !s.loading,
                )
            }
            item {
                ResendEmailButton(
                    receipt = receipt,
                    revision = s.registrationReceiptRevision,
                    loading = s.loading,
                    onResend = repo::resendRegistrationEmail,
                )
            }
            // Cancelling also clears the typed code, so it does not reappear for the next receipt.
            item {
                TextButton(
                    onClick = {
                        repo.cancelPendingRegistration()
                        verificationCode = ""
                    },
                    enabled = !s.loading,
                ) { Text("Вернуться в мессенджер") }
            }
        } else {
            item {
                RegisterForm(
                    state = s,
                    repository = repo,
                    registrationMode = registrationMode,
                    onToggleMode = {
                        registrationMode = !registrationMode
                        password = ""
                        verificationCode = ""
                        repo.authenticationModeChanged()
                    }
                )
            }
            item {
                LoginFields(
                    login = login,
                    email = email,
                    registrationMode = registrationMode,
                    onLoginChange = { login = it },
                    onEmailChange = { email = it },
                )
            }
            item {
                PasswordField(
                    state = s,
                    value = password,
                    onValueChange = { password = it },
                )
            }
            // The name field is composed only in registration mode, so it leaves the list when the
            // mode toggles back.
            if (registrationMode) {
                item { RegisterNameField(s) }
            }
            item {
                SubmitButton(
                    state = s,
                    registrationMode = registrationMode,
                    repository = repo,
                    server = server,
                    login = login,
                    email = email,
                    password = password,
                )
            }
            // The server switch link appears only in login mode. All three callbacks store the new
            // server, which restarts the debounced capability load. Going back to e-mail also
            // clears both secrets.
            if (!registrationMode) {
                item {
                    ServerSwitchLink(s, repo, onEmailUnavailable = {
                        server = it
                    }, onEmailAvailable = {
                        server = it
                    }, onBackToEmail = {
                        server = it
                        password = ""
                        verificationCode = ""
                    })
                }
            }
            // The first lambda clears the password and the trailing lambda clears the verification
            // code.
            item { ForgotPasswordLink(repo, server, { password = "" }) { verificationCode = "" } }
            item { Footer() }
        }
    }
}

@Composable
fun ResendEmailButton(receipt: EmailReceipt, revision: Long, loading: Boolean, onResend: () -> Unit) {
    // Keyed on verificationId and revision, so a new receipt or a resend restarts the countdown. A
    // negative resendAfter is clamped to 0, which enables the button at once.
    var seconds by remember(receipt.verificationId, revision) { mutableIntStateOf(receipt.resendAfter.coerceAtLeast(0)) }
    LaunchedEffect(receipt.verificationId, revision) {
        // The loop decrements once per second under the same keys as the counter. With resendAfter
        // 30, the label counts down from 30 and the button enables after about 30 seconds.
        while (seconds > 0) { delay(1_000); seconds -= 1 }
    }
    // The button needs both a finished countdown and no loading, so it stays disabled during a
    // request even at zero.
    TextButton(onResend, enabled = !loading && seconds == 0) {
        Text(if (seconds > 0) "Отправить код ещё раз через $seconds с" else "Отправить код ещё раз")
    }
}
