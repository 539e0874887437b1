/*
 * Drives a profile avatar editor: it loads preset avatars, saves a chosen preset and uploads an
 * image picked from the device, publishing progress and errors through one state flow. All work
 * runs in viewModelScope and goes through a ProfileAvatarActions bound to the identity this model
 * was created for. Each operation raises the busy flag when it starts and lowers it when it
 * ends, cancelled or not. Failures become a message in the state. Picking is a two-step exchange:
 * beginPick must return true before picked will act on the result.
 */
package ru.zenronor.android

import android.content.ContentResolver
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ProfileAvatarViewModel(
    private val repo: AppRepository,
    val identity: ProfileIdentity
) : ViewModel() {
    private val mutable = MutableStateFlow(ProfileEditorState())
    val state: StateFlow<ProfileEditorState> = mutable.asStateFlow()
    /**
     * currentIdentity reads the repository's live identity on each call, while saved always
     * applies changes to this model's identity.
     */
    private val actions = ProfileAvatarActions(
        api = APIClient(identity.server, identity.token),
        identity = identity,
        currentIdentity = { repo.profileIdentity() },
        saved = { repo.applyProfileUser(identity, it) }
    )
    /**
     * Set only by beginPick and consumed by picked, so a pick result that arrives without a prior
     * beginPick is ignored.
     */
    private var pendingPick = false

    fun reload() {
        viewModelScope.launch {
            mutable.value = mutable.value.copy(busy = true, error = "")
            try {
                // State is re-read after presets() returns, so fields changed during the load are
                // kept.
                mutable.value = mutable.value.copy(presets = actions.presets(), busy = false)
            } catch (error: CancellationException) {
                // Cancellation, such as an account change, ends the load quietly but lowers busy
                mutable.value = mutable.value.copy(busy = false)
            } catch (error: Exception) {
                mutable.value = mutable.value.copy(
                    busy = false,
                    error = error.message ?: "Не удалось загрузить аватары"
                )
            }
        }
    }

    fun choose(preset: AvatarPreset) {
        // Choices made while presets are still loading are dropped.
        if (mutable.value.busy) return
        viewModelScope.launch {
            mutable.value = mutable.value.copy(busy = true, error = "")
            try {
                actions.select(preset)
            } catch (error: CancellationException) {
                // Cancellation ends the save quietly
            } catch (error: Exception) {
                mutable.value = mutable.value.copy(error = error.message ?: "Не удалось сохранить аватар")
            } finally {
                // Runs in every outcome, including cancellation, so busy never stays raised.
                mutable.value = mutable.value.copy(busy = false)
            }
        }
    }

    fun beginPick(): Boolean {
        // Fails when the repository's current profile no longer equals this model's identity, for
        // example after an account switch, so no pick is recorded.
        val ready = !mutable.value.busy && repo.profileIdentity() == identity
        if (ready) pendingPick = true
        return ready
    }

    @Suppress("TooGenericExceptionCaught")
    fun picked(uri: Uri?, resolver: ContentResolver, directory: File) {
        if (!pendingPick) return
        // Cleared before the other checks, so a null uri from a cancelled pick still consumes the
        // flag.
        pendingPick = false
        if (uri == null || repo.profileIdentity() != identity || mutable.value.busy) return
        viewModelScope.launch {
            // Temporary copy of the picked image, removed once the upload is over
            val copied = AtomicReference<File?>(null)
            mutable.value = mutable.value.copy(busy = true, error = "")
            try {
                val attachment = withContext(Dispatchers.IO) {
                    val input = resolver.openInputStream(uri)
                        ?: throw APIException(400, "Не удалось открыть изображение")
                    // The callback records the temporary file, so the finally block can delete it
                    // whichever way the upload ends.
                    copyBoundedAvatar(input, directory) { copied.set(it) }
                }
                actions.upload(attachment)
            } catch (error: CancellationException) {
                // Cancellation ends the upload quietly
            } catch (error: Exception) {
                mutable.value = mutable.value.copy(error = error.message ?: "Не удалось сохранить аватар")
            } finally {
                // Deletes the copy on success, failure and cancellation alike.
                copied.get()?.delete()
                mutable.value = mutable.value.copy(busy = false)
            }
        }
    }
}
