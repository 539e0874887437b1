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
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

@Composable
internal fun AccountAuthentication(s: AppState, repo: AppRepository) {
    var server by rememberSaveable { mutableStateOf(DefaultServer) }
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
            state = recovery,
            initialEmail = email,
            model = repo.passwordRecovery,
            retryCapability = { repo.loadEmailCapabilities(server) },
            onCancel = {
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
                        repo.confirmEmailRegistration(verificationCode)
                        verificationCode = ""
                    },
                    enabled = verificationCode.length == 6 && !s.loading,
                )
            }
            item {
                ResendEmailButton(
                    receipt = receipt,
                    revision = s.registrationReceiptRevision,
                    loading = s.loading,
                    onResend = repo::resendRegistration,
                )
            }
            // Cancelling also clears the typed code, so it does not reappear for the next receipt.
            item {
                TextButton(
                    onClick = {
                        repo.cancelRegistration()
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

/** The address the sign-in screen starts with; the server-switch link returns to it. */
private const val DefaultServer = "https://server.example"

/** Keeps only the digits of the typed text, at most [limit] of them. */
private fun String.digitsOnly(limit: Int): String = filter { it in '0'..'9' }.take(limit)

/** E-mail registration needs both the feature and working mail delivery on the server. */
private fun emailRegistrationAvailable(s: AppState): Boolean =
    s.emailCapabilities?.let { it.emailRegistration && it.emailDeliveryAvailable } == true

@Composable
private fun Header() {
    Column {
        Text("Клювик", style = MaterialTheme.typography.headlineMedium)
        Text("Мессенджер для своих", color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

@Composable
private fun Footer() {
    Text(
        "Пароль передаётся только выбранному серверу по HTTPS.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
}

@Composable
private fun AppButton(label: String, onClick: () -> Unit, enabled: Boolean = true) {
    Button(onClick, Modifier.fillMaxWidth().heightIn(min = 48.dp), enabled = enabled) { Text(label) }
}

@Composable
private fun ReceiptCard(receipt: EmailReceipt) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp)) {
            Text("Код отправлен на ${receipt.email}")
            Text(
                "Введите шесть цифр из письма. Код действует ${(receipt.expiresIn.coerceAtLeast(0) + 59) / 60} мин.",
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/** The code field of the confirmation view; the request's error is shown under it. */
@Composable
private fun ReceiptCodeField(s: AppState, value: String, onValueChange: (String) -> Unit) {
    OutlinedTextField(
        value,
        onValueChange,
        Modifier.fillMaxWidth(),
        enabled = !s.loading,
        label = { Text("Код из письма") },
        supportingText = s.error.takeIf { it.isNotEmpty() }?.let { { Text(it, color = MaterialTheme.colorScheme.error) } },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
        singleLine = true,
    )
}

/**
 * The title of the current mode and the link that switches between sign-in and registration.
 * Registration is offered only when the server's e-mail capabilities allow it.
 */
@Composable
private fun RegisterForm(state: AppState, repository: AppRepository, registrationMode: Boolean, onToggleMode: () -> Unit) {
    Column {
        Text(if (registrationMode) "Регистрация по почте" else "Вход", style = MaterialTheme.typography.titleLarge)
        when {
            registrationMode -> TextButton(onToggleMode, enabled = !state.loading) { Text("У меня уже есть аккаунт") }
            emailRegistrationAvailable(state) -> TextButton(onToggleMode, enabled = !state.loading) { Text("Создать аккаунт по почте") }
            else -> Text("Регистрация по почте на этом сервере недоступна.", style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * Registration asks for the e-mail; sign-in asks for the login, which also accepts the e-mail
 * (for example the one filled in after a password recovery) while no login is typed.
 */
@Composable
private fun LoginFields(login: String, email: String, registrationMode: Boolean, onLoginChange: (String) -> Unit, onEmailChange: (String) -> Unit) {
    if (registrationMode) OutlinedTextField(
        email,
        { onEmailChange(it.take(254)) },
        Modifier.fillMaxWidth(),
        label = { Text("Адрес электронной почты") },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, autoCorrectEnabled = false),
        singleLine = true,
    ) else OutlinedTextField(
        login.ifEmpty { email },
        onLoginChange,
        Modifier.fillMaxWidth(),
        label = { Text("Логин или почта") },
        keyboardOptions = KeyboardOptions(autoCorrectEnabled = false),
        singleLine = true,
    )
}

/** The password field; the state's error or notice is shown under it. */
@Composable
private fun PasswordField(state: AppState, value: String, onValueChange: (String) -> Unit) {
    OutlinedTextField(
        value,
        { onValueChange(it.take(512)) },
        Modifier.fillMaxWidth(),
        enabled = !state.loading,
        label = { Text("Пароль") },
        supportingText = state.error.takeIf { it.isNotEmpty() }?.let { { Text(it) } },
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        singleLine = true,
    )
}

@Composable
private fun RegisterNameField(s: AppState) {
    Text(
        if (s.loading) "Отправляем код на почту…" else "Логин нового аккаунта сервер создаст по адресу почты.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
}

@Composable
private fun SubmitButton(
    state: AppState,
    registrationMode: Boolean,
    repository: AppRepository,
    server: String,
    login: String,
    email: String,
    password: String,
) {
    if (registrationMode) AppButton(
        if (state.loading) "Отправляем код…" else "Получить код",
        { repository.beginEmailRegistration(server, email, password) },
        enabled = !state.loading && emailRegistrationAvailable(state),
    ) else AppButton(
        if (state.loading) "Входим…" else "Войти",
        { repository.authenticate(server, login.ifEmpty { email }, password) },
        enabled = !state.loading,
    )
}

/**
 * The server address. Each edit abandons the previous server's sign-in progress and reports the
 * new address, as leaving a server with or without e-mail features; the link back restores the
 * default server.
 */
@Composable
private fun ServerSwitchLink(
    s: AppState,
    repo: AppRepository,
    onEmailUnavailable: (String) -> Unit,
    onEmailAvailable: (String) -> Unit,
    onBackToEmail: (String) -> Unit,
) {
    var address by rememberSaveable { mutableStateOf(DefaultServer) }
    Column {
        OutlinedTextField(
            address,
            {
                address = it.trim()
                repo.authenticationServerChanged()
                if (emailRegistrationAvailable(s)) onEmailAvailable(address) else onEmailUnavailable(address)
            },
            Modifier.fillMaxWidth(),
            enabled = !s.loading,
            label = { Text("Адрес сервера") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri, autoCorrectEnabled = false),
            singleLine = true,
        )
        if (address != DefaultServer) TextButton({
            address = DefaultServer
            repo.authenticationServerChanged()
            onBackToEmail(DefaultServer)
        }) { Text("Вернуться к серверу по умолчанию") }
    }
}

@Composable
private fun ForgotPasswordLink(repository: AppRepository, server: String, onClearPassword: () -> Unit, onClearCode: () -> Unit) {
    TextButton({
        onClearPassword()
        onClearCode()
        repository.openPasswordRecovery(server)
    }) { Text("Забыли пароль?") }
}
