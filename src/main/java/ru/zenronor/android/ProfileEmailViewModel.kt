/*
 * Shows the account's email and changes it through an emailed code. Loading starts in init, which
 * fills the email or sets an error. begin stores a receipt that confirm and resend need, and
 * cancel drops it. Each request checks the busy flag before it starts, sets it for its duration
 * and turns failures into user-facing messages.
 */
package ru.zenronor.android

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ProfileEmailViewModel(repo: AppRepository, identity: ProfileIdentity) : ViewModel() {
    /**
     * The repository's profileIdentity is passed as a function reference rather than its current
     * value.
     */
    private val actions = AccountEmailActions(APIClient(identity.server, identity.token), identity, repo::profileIdentity)
    private val mutable = MutableStateFlow(ProfileEmailState())
    val state: StateFlow<ProfileEmailState> = mutable.asStateFlow()

    // Cancellation ends each job quietly, without reporting an error.
    init { viewModelScope.launch { try { mutable.value = mutable.value.copy(info = actions.info(), loading = false) } catch (cause: Exception) { if (cause is CancellationException) return@launch; mutable.value = mutable.value.copy(loading = false, error = if (cause is APIException && cause.status == 404) "Для настройки почты нужно обновление сервера" else cause.message ?: "Не удалось загрузить почту") } } }

    fun begin(email: String, password: String) { if (mutable.value.busy) return; viewModelScope.launch {
        mutable.value = mutable.value.copy(busy = true, error = "")
        // revision rises with every new receipt, so the StateFlow, which skips equal values, still
        // emits when a receipt repeats.
        try { val receipt = actions.begin(email, password); mutable.value = mutable.value.copy(receipt = receipt, revision = mutable.value.revision + 1) }
        catch (cause: Exception) { if (cause is CancellationException) return@launch; mutable.value = mutable.value.copy(error = cause.message ?: "Не удалось отправить код") }
        finally { mutable.value = mutable.value.copy(busy = false) }
    } }

    /**
     * This does nothing until begin or resend has produced a receipt; completed runs only after
     * the code is accepted.
     */
    fun confirm(code: String, completed: () -> Unit) { val receipt = mutable.value.receipt; if (receipt == null || mutable.value.busy) return; viewModelScope.launch {
        mutable.value = mutable.value.copy(busy = true, error = "")
        // Clearing receipt ends the verification step with the confirmed email shown.
        try { val email = actions.confirm(receipt, code); mutable.value = mutable.value.copy(info = email, receipt = null); completed() }
        catch (cause: Exception) { if (cause is CancellationException) return@launch; mutable.value = mutable.value.copy(error = cause.message ?: "Не удалось подтвердить код") }
        finally { mutable.value = mutable.value.copy(busy = false) }
    } }

    fun resend() { val receipt = mutable.value.receipt; if (receipt == null || mutable.value.busy) return; viewModelScope.launch {
        mutable.value = mutable.value.copy(busy = true, error = "")
        // The new receipt replaces the old one, so later confirm calls use it.
        try { val next = actions.resend(receipt); mutable.value = mutable.value.copy(receipt = next, revision = mutable.value.revision + 1) }
        catch (cause: Exception) { if (cause is CancellationException) return@launch; mutable.value = mutable.value.copy(error = cause.message ?: "Не удалось отправить письмо повторно") }
        finally { mutable.value = mutable.value.copy(busy = false) }
    } }

    /**
     * Ignored while busy; otherwise confirm and resend stay inert until begin succeeds again.
     */
    fun cancel() { if (!mutable.value.busy) mutable.value = mutable.value.copy(receipt = null, error = "") }
}
