/*
 * The rules under the settings dialog's avatar and password forms: an avatar copy is refused when
 * it is larger than 4 MB or not a PNG, JPEG or GIF (and leaves no file behind), a preset list with
 * a repeated avatar or a bad id is refused whole, and a new password is checked in a fixed order.
 */
package ru.zenronor.android

import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class ProfileRulesTest {
    @Test
    fun anAvatarMustBeAnImageOfAtMostFourMegabytes() {
        val dir = Files.createTempDirectory("avatars").toFile()
        val png = byteArrayOf(0x89.toByte(), 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a)
        val exact = png + ByteArray((MAX_PROFILE_AVATAR_BYTES - png.size).toInt())
        assertEquals("image/png", copyBoundedAvatar(exact.inputStream(), dir).mime)
        val big = assertThrows(APIException::class.java) { copyBoundedAvatar((exact + 0).inputStream(), dir) }
        assertEquals(413, big.status)
        val text = assertThrows(APIException::class.java) { copyBoundedAvatar("not an image".byteInputStream(), dir) }
        assertEquals("Выберите PNG, JPEG или GIF", text.message)
        assertEquals(listOf("image/jpeg", "image/gif"), listOf(byteArrayOf(-1, -40, -1), "GIF89a".toByteArray()).map(::avatarMIME))
        // Only the copy that passed is left behind.
        assertEquals(1, dir.listFiles()!!.count { it.name.startsWith("profile-avatar-") })
        val preset = AvatarPreset("sunrise", "Рассвет", "a".repeat(48))
        assertThrows(IllegalArgumentException::class.java) { validateAvatarPresets(listOf(preset, preset.copy(id = "dawn"))) }
        assertThrows(IllegalArgumentException::class.java) { validateAvatarPresets(listOf(preset.copy(id = "Sun"))) }
    }

    @Test
    fun aNewPasswordFollowsTheRulesInOrder() {
        assertEquals("Введите текущий пароль", passwordChangeError("", "password-two", "password-two"))
        assertEquals("Новый пароль должен содержать от 8 символов и не больше 512 байт UTF-8", passwordChangeError("old", "short", "short"))
        assertEquals("Новый пароль должен содержать от 8 символов и не больше 512 байт UTF-8", passwordChangeError("old", "я".repeat(257), "я".repeat(257)))
        assertEquals("Пароли не совпадают", passwordChangeError("old", "password-two", "password-too"))
        assertEquals("Новый пароль должен отличаться от текущего", passwordChangeError("password-two", "password-two", "password-two"))
        assertEquals(null, passwordChangeError("password1", "пароль😀пароль", "пароль😀пароль"))
    }
}
