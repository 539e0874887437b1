/*
 * Runs a password-recovery flow against one server and publishes it as a StateFlow. open,
 * availability, cancel and consumeCompletion change the state directly, while begin, resend and
 * confirm each start a request in scope. Each request saves the current generation; its result,
 * error and final busy-reset apply only while that generation is unchanged, the flow is active and
 * unauthenticated() still holds. The busy flag blocks overlapping requests, and clock-based
 * deadlines gate when resend and confirm may run.
 */
package ru.zenronor.android

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * clock returns milliseconds from System.nanoTime, so its values are only compared with one
 * another and never with wall-clock time.
 */
class PasswordRecoveryModel(
    private val scope: CoroutineScope,
    private val unauthenticated: () -> Boolean,
    private val clock: () -> Long = { System.nanoTime() / 1_000_000 },
    private val client: (String) -> APIClient = { APIClient(it) }
) {
    // Bumped whenever the flow is reset so that late responses of older requests are ignored.
    private var generation = 0L
    private val mutable = MutableStateFlow(PasswordRecoveryState())
    val state: StateFlow<PasswordRecoveryState> = mutable.asStateFlow()

    // Bumping generation makes any request still running from an earlier session ignore its
    // response.
    fun open(server: String, available: Boolean) { generation += 1; mutable.value = PasswordRecoveryState(active = true, server = server, available = available) }
    fun availability(server: String, available: Boolean) {
        // A report for some other server, or one arriving while the flow is inactive, is dropped.
        if (state.value.active && state.value.server == server) mutable.value = state.value.copy(available = available)
    }
    fun cancel() { generation += 1; mutable.value = PasswordRecoveryState() }
    // Only completedEmail is cleared, so completion stays as it was.
    fun consumeCompletion() { mutable.value = state.value.copy(completedEmail = "") }

    fun begin(email: String) {
        val current = state.value
        // resendAtMillis also gates the first request, so a 429 cooldown set by failure blocks a
        // new begin too.
        if (!current.active || !current.available || current.busy || !unauthenticated() || email.isBlank() || clock() < current.resendAtMillis) return
        val epoch = generation
        mutable.value = current.copy(busy = true, error = "")
        scope.launch {
            try {
                // The request uses the server captured before launch, so a later open for another
                // server cannot redirect it.
                val response = client(current.server).raw("/api/password-reset", "POST", obj("email" to email.trim()))
                val receipt = wireJson.decodeFromString(EmailReceipt.serializer(), response)
                if (current(epoch)) accept(receipt)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                failure(epoch, error)
            } finally { finish(epoch) }
        }
    }

    fun resend() {
        val current = state.value
        val receipt = current.receipt ?: return
        if (current.busy || !current.available || !unauthenticated() || clock() < current.resendAtMillis) return
        val epoch = generation
        mutable.value = current.copy(busy = true, error = "")
        scope.launch {
            try {
                val response = client(current.server).raw("/api/password-reset/resend", "POST", obj("verificationId" to receipt.verificationId))
                val refreshed = wireJson.decodeFromString(EmailReceipt.serializer(), response)
                if (current(epoch)) accept(refreshed)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                failure(epoch, error)
            } finally { finish(epoch) }
        }
    }

    fun confirm(code: String, password: String) {
        val current = state.value
        val receipt = current.receipt ?: return
        // A code can be sent only after any retry cooldown and before the receipt expires.
        if (current.busy || !unauthenticated() || !validEmailCode(code) || !validRecoveryPassword(password) || clock() < current.retryAtMillis || clock() >= current.expiresAtMillis) return
        val epoch = generation
        mutable.value = current.copy(busy = true, error = "")
        scope.launch {
            try {
                val response = client(current.server).raw("/api/password-reset/confirm", "POST", resetConfirmationBody(receipt, code, password))
                // A decoded result without ok throws, so failure shows the generic message.
                check(wireJson.decodeFromString(PasswordResetResult.serializer(), response).ok) { "Не удалось изменить пароль" }
                // Success bumps generation, so the finish(epoch) that follows does nothing.
                // completion then equals the new generation: epoch 3 gives generation 4 and
                // completion 4.
                if (current(epoch)) { generation += 1; mutable.value = PasswordRecoveryState(server = current.server, completedEmail = receipt.email, completion = epoch + 1) }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                failure(epoch, error)
            } finally { finish(epoch) }
        }
    }

    private fun current(epoch: Long) = epoch == generation && state.value.active && unauthenticated()
    // If the user became authenticated during the request, the whole flow is cancelled instead of
    // just clearing busy.
    private fun finish(epoch: Long) { if (epoch == generation) if (unauthenticated()) { if (state.value.active) mutable.value = state.value.copy(busy = false) } else cancel() }
    // Server delays are clamped to 0..3600 seconds: at now 1000 with resendAfter 30,
    // resendAtMillis is 31000, and expiresIn 7200 counts as 3600.
    private fun accept(receipt: EmailReceipt) { val now = clock(); mutable.value = state.value.copy(receipt = receipt, error = "", resendAtMillis = now + receipt.resendAfter.coerceIn(0, 3_600) * 1_000L, expiresAtMillis = now + receipt.expiresIn.coerceIn(0, 3_600) * 1_000L) }
    private fun failure(epoch: Long, error: Exception) {
        if (!current(epoch)) return
        // Only a 429 sets a cooldown, 60 seconds when no Retry value is given, clamped to 1..3600
        // seconds, so 0 becomes 1000 ms.
        val retry = (error as? APIException)?.takeIf { it.status == 429 }?.let { it.retryAfterSeconds ?: 60 }?.coerceIn(1, 3_600)?.times(1_000L) ?: 0L
        // resendAtMillis never moves earlier, and retryAtMillis changes only when a cooldown
        // applies.
        mutable.value = state.value.copy(
            error = when ((error as? APIException)?.status) {
                // Without a receipt the 400 came from the email step, and with one it came from
                // the code step.
                400 -> if (state.value.receipt == null) "Проверьте адрес почты и попробуйте ещё раз." else "Код неверен или истёк. Проверьте код или запросите новый."
                404 -> "Для восстановления пароля нужно обновление сервера."
                429 -> "Слишком много попыток. Подождите перед повторным запросом."
                503 -> "Отправка почты сейчас недоступна. Попробуйте позже."
                else -> "Не удалось выполнить запрос. Проверьте соединение и попробуйте ещё раз."
            },
            resendAtMillis = maxOf(state.value.resendAtMillis, clock() + retry),
            retryAtMillis = if (retry > 0) clock() + retry else state.value.retryAtMillis
        )
    }
}
