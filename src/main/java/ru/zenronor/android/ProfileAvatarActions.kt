/*
 * Loads avatar presets and applies either a chosen preset or an uploaded image to one fixed
 * profile identity. Every step compares the live identity from currentIdentity with the one
 * captured at construction, and aborts with CancellationException if they differ. presets() must
 * run before select(), because select accepts only presets from the last fetched list. Both kinds
 * of change go through mutate, which holds a mutex, checks the returned User and passes it to
 * saved.
 *
 * Handles profile avatars: it checks preset lists, copies a chosen image stream into a size-capped
 * temporary file, detects the image type from the file's first bytes, and uploads the file as a
 * multipart form. copyBoundedAvatar produces the CopiedAvatar that uploadProfileAvatar consumes,
 * and the upload checks size and type again before sending. After a successful copy, the caller
 * owns the temporary file.
 */
package ru.zenronor.android

import java.io.File
import java.io.InputStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody

class ProfileAvatarActions(
    private val api: APIClient,
    val identity: ProfileIdentity,
    private val currentIdentity: () -> ProfileIdentity?,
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
            api.raw("/api/profile/avatar-presets", "GET", null)
        ).let(::validateAvatarPresets)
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
            wireJson.decodeFromString(User.serializer(), api.raw("/api/profile/avatar/preset", "PUT", obj("id" to preset.id)))
        }
    }

    suspend fun upload(avatar: CopiedAvatar) {
        checkCurrent()
        // The size must be 1 to 4,194,304 bytes (4 MiB), so both an empty file and a
        // 4,194,305-byte file fail.
        if (avatar.file.length() !in 1..MAX_PROFILE_AVATAR_BYTES || avatar.mime !in listOf("image/png", "image/jpeg", "image/gif")) {
            throw IllegalArgumentException("Аватар должен быть PNG, JPEG или GIF не больше 4 МБ")
        }
        mutate { api.uploadProfileAvatar(avatar) }
    }

    private suspend fun mutate(request: suspend () -> User) {
        // Only one avatar change may run at a time; a second one is rejected instead of queued.
        if (!mutation.tryLock()) throw APIException(409, "Дождитесь сохранения аватара")
        try {
            checkCurrent()
            val result = request()
            checkCurrent()
            if (result.id != identity.userID || !validOpaqueAvatar(result.avatar)) {
                throw IllegalArgumentException("Сервер вернул некорректный профиль")
            }
            if (!saved(result)) throw CancellationException("Account changed")
        } finally {
            mutation.unlock()
        }
    }
}

/**
 * 4 × 1024 × 1024 = 4,194,304 bytes, enforced during the copy and again before the upload.
 */
internal const val MAX_PROFILE_AVATAR_BYTES = 4L * 1024L * 1024L

/**
 * Needs exactly 48 lowercase hex characters, so any uppercase letter fails.
 */
internal fun validOpaqueAvatar(value: String): Boolean =
    value.matches(Regex("[a-f0-9]{48}"))

internal fun validateAvatarPresets(values: List<AvatarPreset>): List<AvatarPreset> {
    // On failure, require throws IllegalArgumentException carrying the user-facing message; on
    // success the list comes back unchanged.
    require(values.isNotEmpty() && values.size <= 64) { "Не удалось загрузить аватары" }
    // Ids and avatar values must each be unique, so two presets that share an avatar reject the
    // whole list.
    require(
        values.map { it.id }.distinct().size == values.size &&
        values.map { it.avatar }.distinct().size == values.size &&
        values.all { it.id.matches(Regex("[a-z0-9_-]{1,64}")) && it.name.isNotBlank() && it.name.length <= 100 && validOpaqueAvatar(it.avatar) }
    ) { "Некорректный список аватаров" }
    return values
}

// Detects the image type from the file's leading magic bytes.
internal fun avatarMIME(signature: ByteArray): String? = when {
    signature.size >= 8 && signature.take(8) == listOf<Byte>(0x89.toByte(), 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a) -> "image/png"
    signature.size >= 3 && signature[0] == 0xff.toByte() && signature[1] == 0xd8.toByte() && signature[2] == 0xff.toByte() -> "image/jpeg"
    signature.size >= 6 && String(signature.copyOfRange(0, 6), Charsets.US_ASCII) in listOf("GIF87a", "GIF89a") -> "image/gif"
    else -> null
}

internal fun copyBoundedAvatar(input: InputStream, directory: File, onCreated: (File) -> Unit = {}): CopiedAvatar {
    val temp = File.createTempFile("profile-avatar-", ".upload", directory)
    // Runs before any byte is copied, so the caller learns the path early.
    onCreated(temp)
    try {
        input.use { source ->
            temp.outputStream().use { target ->
                val buffer = ByteArray(32 * 1024)
                var total = 0L
                while (true) {
                    val read = source.read(buffer)
                    if (read < 0) break
                    if (read == 0) continue
                    total += read.toLong()
                    // A file of exactly 4,194,304 bytes passes; at 4,194,305 it throws before
                    // writing the extra chunk.
                    if (total > MAX_PROFILE_AVATAR_BYTES) throw APIException(413, "Аватар должен быть не больше 4 МБ")
                    target.write(buffer, 0, read)
                }
            }
        }
        // Rereads up to 12 bytes from the copy. An empty file gives an empty array, so no type
        // matches and the call fails with 400.
        val mime = avatarMIME(temp.inputStream().use { s ->
            val b = ByteArray(12)
            val n = s.read(b)
            if (n <= 0) ByteArray(0) else b.copyOf(n)
        }) ?: throw APIException(400, "Выберите PNG, JPEG или GIF")
        return CopiedAvatar(temp, mime)
    } catch (error: Exception) {
        // Any size, type or I/O failure deletes the partial file before rethrowing.
        temp.delete(); throw error
    }
}

internal suspend fun APIClient.uploadProfileAvatar(avatar: CopiedAvatar): User {
    require(avatar.file.length() in 1..MAX_PROFILE_AVATAR_BYTES && avatar.mime in listOf("image/png","image/jpeg","image/gif"))
    // After the require, any type that is neither PNG nor GIF must be JPEG.
    val extension = when (avatar.mime) { "image/png" -> "png"; "image/gif" -> "gif"; else -> "jpg" }
    val body = MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart(
        "file", "avatar.$extension", avatar.file.asRequestBody(avatar.mime.toMediaType())).build()
    val request = Request.Builder().url("$server/api/profile/avatar").header("Authorization", "Bearer $token").post(body).build()
    return http.newCall(request).await().use { response ->
        val content = response.body?.string().orEmpty()
        // Uses the JSON "error" string when present; otherwise it falls back to the default
        // message.
        if (!response.isSuccessful) throw APIException(response.code, runCatching { ((wireJson.parseToJsonElement(content) as JsonObject)["error"] as? JsonPrimitive)?.content }.getOrNull() ?: "Не удалось сохранить аватар")
        wireJson.decodeFromString(User.serializer(), content)
    }
}
