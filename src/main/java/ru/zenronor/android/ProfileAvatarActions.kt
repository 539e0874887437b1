/*
 * Loads avatar presets and applies either a chosen preset or an uploaded image to one fixed
 * profile identity. Every step compares the live identity from currentIdentity with the one
 * captured at construction, and aborts with CancellationException if they differ. presets() must
 * run before select(), because select accepts only presets from the last fetched list. Both kinds
 * of change go through mutate, which holds a mutex, checks the returned User and passes it to
 * saved.
 */
package ru.zenronor.android

import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.builtins.ListSerializer

class ProfileAvatarActions(
    private val api: APIClient,
    val identity: ProfileIdentity,
    private val currentIdentity: () -> ProfileIdentity,
    private val saved: (User) -> Boolean
) {
    private val mutation = Mutex()
    /**
     * Holds the last validated preset list. It stays empty until presets() succeeds, so select
     * rejects every preset before then.
     */
    private var available: List<AvatarPreset> = emptyList()

    private fun checkCurrent() {
        if (currentIdentity() != identity) throw CancellationException("Account changed")
    }

    suspend fun presets(): List<AvatarPreset> {
        checkCurrent()
        val value = wireJson.decodeFromString(
            ListSerializer(AvatarPreset.serializer()),
            api.raw("/api/profile/avatar-presets", "GET", null) as String
        ).validateAvatarPresets()
        // Checked again after the network call, so a list fetched for a previous account is never
        // stored.
        checkCurrent()
        available = value
        return value
    }

    suspend fun select(preset: AvatarPreset) {
        checkCurrent()
        if (available.none { it == preset }) {
            throw IllegalArgumentException("Обновите список аватаров перед выбором")
        }
        mutate {
            wireJson.decodeFromString(User.serializer(), api.raw("/api/profile/avatar/preset", "PUT", obj("id" to preset.id)) as String)
        }
    }

    suspend fun upload(avatar: CopiedAvatar) {
        checkCurrent()
        val contentType = (avatar.mime)
        // The size must be 1 to 4,194,304 bytes (4 MiB), so both an empty file and a
        // 4,194,305-byte file fail.
        if (avatar.file.length() !in 1..4_194_304L || contentType !in listOf("image/png", "image/jpeg", "image/gif")) {
            throw IllegalArgumentException("Аватар должен быть PNG, JPEG или GIF не больше 4 МБ")
        }
        mutate { uploadProfileAvatar(api, avatar) }
    }

    private suspend fun mutate(request: suspend () -> User) {
        // Only one avatar change may run at a time; a second one is rejected instead of queued.
        if (!mutation.tryLock()) throw APIException(409, "Дождитесь сохранения аватара")
        try {
            checkCurrent()
            val result = request()
            checkCurrent()
            if (result.id != identity.userID || !result.avatar.validOpaqueAvatar()) {
                throw IllegalArgumentException("Сервер вернул некорректный профиль")
            }
            if (!saved(result)) throw CancellationException("Account changed")
        } finally {
            mutation.unlock()
        }
    }
}
