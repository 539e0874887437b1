/*
 * Runs the profile password-change screen. Opening it for the signed-in identity checks the
 * server's capabilities. `change` then validates the input, posts the new password, and on success
 * signs the identity out before showing a notice. All coroutines write through `mutable`, and
 * outside code reads the result through `state`. A generation counter and the `pending`
 * `RequestOwner` decide whether a finished request may still write that state. `open` must come
 * first, because `reload` and `change` return at once while the state holds no identity.
 */
package ru.zenronor.android

import java.util.UUID
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString

internal class ProfilePasswordChangeModel(
    private val scope: CoroutineScope,
    private val current: () -> ProfileIdentity?,
    private val logoutOwner: (ProfileIdentity) -> Boolean,
    private val notice: (String) -> Unit,
    private val client: (ProfileIdentity) -> APIClient = { APIClient(it.server, it.token) }
) {
    private val mutable = MutableStateFlow(ProfilePasswordState())
    val state: StateFlow<ProfilePasswordState> = mutable.asStateFlow()

    // Bumped on every reset so that responses of earlier requests are ignored.
    private var generation = 0L
    // `expired` lets a request keep ownership after its session ends mid-flight, so a successful
    // change can still clear the screen and show the notice once nobody is signed in.
    private data class RequestOwner(val identity: ProfileIdentity, val id: String, val generation: Long, var expired: Boolean = false)
    private var pending: RequestOwner? = null

    // Bumping `generation` and dropping `pending` together strip every in-flight request of
    // ownership, so their result and `finally` blocks leave the fresh state alone.
    fun invalidate() {
        generation += 1
        pending = null
        mutable.value = ProfilePasswordState()
    }

    fun open(identity: ProfileIdentity) {
        // Only the identity that is currently signed in may open the screen; any other call is
        // ignored.
        if (current() != identity) return
        invalidate()
        mutable.value = ProfilePasswordState(identity = identity)
        reload()
    }

    fun close() {
        // While a change is busy, closing does nothing, so that request's `finally` block can
        // still clear `busy` and release `pending`.
        if (!state.value.busy) invalidate()
    }

    fun sessionExpired(identity: ProfileIdentity?) {
        identity ?: return
        val owner = pending
        // If the expiring session belongs to the running change of this generation, it is only
        // marked expired and the state is kept. Any other identity, or no pending request, resets
        // everything.
        if (owner != null && owner.identity == identity && owner.generation == generation) {
            owner.expired = true
        } else {
            invalidate()
        }
    }

    fun reload() {
        val identity = state.value.identity ?: return
        // The `busy` and `loading` checks keep a capability check from overlapping another
        // request.
        if (state.value.busy || state.value.loading || current() != identity) return
        // Only the generation is captured, because a capability check never takes `pending`.
        val startGeneration = generation
        mutable.value = state.value.copy(loading = true, error = "")
        scope.launch {
            try {
                val api = client(identity)
                val capabilities = wireJson.decodeFromString<EmailCapabilities>(api.raw("/api/auth/capabilities", "GET", null))
                // The answer is applied only if no reset happened meanwhile and the same identity
                // is still signed in.
                if (startGeneration == generation && current() == identity) {
                    mutable.value = state.value.copy(
                        available = capabilities.profilePasswordChange,
                        error = if (capabilities.profilePasswordChange) "" else "Для смены пароля нужно обновление сервера."
                    )
                }
            } catch (ex: CancellationException) {
                throw ex
            } catch (_: Exception) {
                if (startGeneration == generation && current() == identity) {
                    mutable.value = state.value.copy(error = "Не удалось проверить доступность. Проверьте соединение и попробуйте ещё раз.")
                }
            } finally {
                // `loading` is cleared only within the same generation, since a reset has already
                // replaced the whole state.
                if (startGeneration == generation) mutable.value = state.value.copy(loading = false)
            }
        }
    }

    // A request still owns the state if it is the pending one of this generation and its
    // identity is still signed in, or the session has expired while it was running.
    private fun owns(owner: RequestOwner): Boolean {
        val active = pending
        return active?.id == owner.id && generation == owner.generation &&
            (current() == owner.identity || (current() == null && owner.expired))
    }

    fun change(currentPassword: String, password: String, repeated: String) {
        val value = state.value
        val identity = value.identity ?: return
        if (value.busy || value.loading || !value.available || current() != identity) return
        // Invalid input gets the message from `passwordChangeError`, and no request is sent.
        passwordChangeError(currentPassword, password, repeated)?.let {
            mutable.value = value.copy(error = it)
            return
        }
        val owner = RequestOwner(identity, UUID.randomUUID().toString(), generation)
        pending = owner
        mutable.value = value.copy(busy = true, error = "")
        scope.launch {
            try {
                val api = client(identity)
                val body = obj("currentPassword" to currentPassword, "password" to password)
                if (!wireJson.decodeFromString<PasswordResetResult>(api.raw("/api/profile/password", "POST", body)).ok) {
                    throw IllegalStateException("Пароль не изменён")
                }
                // Once the server confirms, a still-signed-in identity is logged out through
                // `logoutOwner`. If that returns false, the method stops and `finally` clears
                // `busy`. The notice runs only when `owns` holds with nobody signed in, which
                // needs `expired` set through `sessionExpired`.
                if (!owns(owner) || (current() == identity && !logoutOwner(identity))) return@launch
                if (owns(owner) && current() == null) {
                    pending = null
                    mutable.value = ProfilePasswordState()
                    notice(passwordChangedNotice)
                }
            } catch (ex: CancellationException) {
                throw ex
            } catch (ex: Exception) {
                if (!owns(owner)) return@launch
                // A 401 status signs the identity out instead of showing an error text.
                val status = (ex as? APIException)?.status
                if (status == 401) {
                    if (current() == identity) logoutOwner(identity)
                } else if (current() == identity) {
                    mutable.value = state.value.copy(
                        error = when (status) {
                            // A 400 status prefers the exception's own message and falls back to a
                            // generic hint.
                            400 -> ex.message ?: "Проверьте текущий и новый пароль"
                            404 -> "Для смены пароля нужно обновление сервера."
                            429 -> "Слишком много попыток. Подождите и повторите."
                            else -> "Не удалось изменить пароль. Проверьте соединение и попробуйте ещё раз."
                        }
                    )
                }
            } finally {
                // Only a request still pending in this generation releases the slot. If the
                // identity changed, the state is replaced with an empty one.
                if (pending?.id == owner.id && generation == owner.generation) {
                    pending = null
                    mutable.value = if (current() == identity) state.value.copy(busy = false) else ProfilePasswordState()
                }
            }
        }
    }
}
