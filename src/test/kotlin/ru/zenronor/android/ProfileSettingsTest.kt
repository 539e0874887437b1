/*
 * The settings dialog through MainActivity's UI against the stub server in-process: opening it
 * from the chat list, the avatar (a preset, an uploaded image), the e-mail bound with a code, the
 * password change that signs out everywhere, the notification status with its system pages, the
 * full-screen call prompt, and the sign-out confirmation's cancel (AccountTest signs out through
 * it). Then the e-mail code states (ProfileRulesTest holds the avatar and password rules).
 */
package ru.zenronor.android

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stub.StubServer
import stub.presets

/**
 * JUnit makes a fresh instance for each test, so every test gets its own stub server, its own user
 * alice and a newly launched MainActivity.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
class ProfileSettingsTest {
    @get:Rule val ui = createAndroidComposeRule<MainActivity>()
    /**
     * The stub runs in-process, and each instance's stub is shut down in close after the test.
     */
    private val stub = StubServer.start()
    private val alice = stub.createUser("alice", "password1", name = "Алиса")

    @After
    fun close() = stub.close()

    /**
     * This is a getter, so every use reads the repo of the activity currently held by the rule
     * rather than a copy captured once.
     */
    private val repo get() = ui.activity.repo

    private fun waitUntil(condition: () -> Boolean) = ui.until(condition = condition)

    /**
     * onAllNodesWithText is used so that two nodes with the same text do not fail the check, as
     * onNodeWithText would. The wait ends when at least one node's text matches exactly.
     */
    private fun waitFor(text: String) = waitUntil { ui.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun openSettings() {
        ui.runOnUiThread { repo.authenticate(stub.url, "alice", "password1") }
        waitUntil { repo.state.value.session != null }
        waitFor("Чаты")
        ui.onNodeWithContentDescription("Настройки").performClick()
        waitFor("@alice")
    }

    // A 1×1 PNG of 67 bytes.
    private val png = android.util.Base64.decode(
        "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==", 0,
    )

    @Test
    @Config(qualifiers = TALL)
    fun aPresetAvatarIsChosenFromTheSheet() {
        openSettings()
        ui.onNodeWithText("Аватар профиля").performClick()
        // A preset whose avatar differs from alice's current one is picked, so the wait below can
        // see the change happen.
        val preset = presets.first { it.avatar != alice.avatar }
        waitFor(preset.name)
        ui.onNodeWithText(preset.name).performClick()
        waitUntil { repo.state.value.session?.user?.avatar == preset.avatar }
        // After the session shows the new avatar, the server's record must agree with it.
        assertEquals(preset.avatar, stub.user("alice")!!.avatar)
        // An editor left from an earlier sign-in: its preset load ends quietly and leaves it free.
        val earlier = ProfileAvatarViewModel(repo, ProfileIdentity.from(repo.state.value.session)!!.copy(token = "earlier"))
        // The model copies the current identity but carries the token "earlier", standing in for a
        // sign-in that is no longer current. Its reload must end without leaving busy set.
        earlier.reload()
        assertFalse(earlier.state.value.busy)
    }

    @Test
    @Config(qualifiers = TALL)
    fun anUploadedImageBecomesTheAvatar() {
        val before = alice.avatar
        openSettings()
        ui.onNodeWithText("Аватар профиля").performClick()
        waitFor("Загрузить изображение")
        ui.onNodeWithText("Загрузить изображение").performClick()
        ui.waitForIdle()
        val activity = shadowOf(ui.activity)
        // The upload button starts a GET_CONTENT picker for a result, and the shadow keeps that
        // request.
        val picker = activity.nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        val file = File(ui.activity.cacheDir, "photo.png").apply { writeBytes(png) }
        // The picker is answered with a file URI pointing at the 67-byte PNG written to the cache
        // directory, which stands for the chosen image.
        activity.receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        waitUntil { repo.state.value.session?.user?.avatar != before }
        assertEquals(stub.user("alice")!!.avatar, repo.state.value.session?.user?.avatar)
    }

    @Test
    fun anEmailIsBoundWithTheCodeFromTheMailbox() {
        openSettings()
        // The dialog must first show the address as unbound, before the bind flow starts.
        waitFor("Не привязана")
        ui.onNodeWithText("Привязать почту").performClick()
        ui.onNodeWithText("Адрес").performTextInput("alice@example.org")
        ui.onNodeWithText("Текущий пароль").performTextInput("password1")
        ui.onNodeWithText("Получить код").performClick()
        waitFor("Код отправлен на alice@example.org")
        // The code is read from the stub's mailbox, meaning the one the server sent to that
        // address.
        ui.onNodeWithText("6-значный код").performTextInput(stub.mailbox.code("alice@example.org")!!)
        ui.onNodeWithText("Подтвердить").performClick()
        waitFor("Подтверждена")
        ui.onNodeWithText("alice@example.org").assertExists()
        ui.onNodeWithText("Изменить почту").assertExists()
    }

    @Test
    @Config(qualifiers = TALL)
    fun aPasswordChangeSignsOutEverywhere() {
        // A second session for alice, standing for another device. After the change it must be
        // gone from stub.sessions, as the final assert checks.
        val laptop = stub.login(alice)
        openSettings()
        ui.onNodeWithText("Сменить пароль").performClick()
        waitFor("Смена пароля")
        ui.onNodeWithText("Текущий пароль").performTextInput("password1")
        ui.onNodeWithText("Новый пароль").performTextInput("password-two")
        ui.onNodeWithText("Повторите новый пароль").performTextInput("password-two")
        // The submit button is clicked only after the change model reports that it is available.
        waitUntil { repo.profilePasswordChange.state.value.available }
        ui.onNodeWithText("Сменить пароль и выйти").performClick()
        waitFor(passwordChangedNotice)
        assertEquals(null, repo.state.value.session)
        assertEquals("password-two", stub.user("alice")!!.password)
        assertTrue(laptop !in stub.sessions)
    }

    @Test
    @Config(qualifiers = TALL)
    fun notificationStatusLeadsToThePermissionAndSystemPages() {
        // Notifications are turned off in the shadow NotificationManager, so the status reads as
        // off and the enabling buttons show.
        shadowOf(ui.activity.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        openSettings()
        waitFor("Выключены в Android")
        ui.onNodeWithText("Звонки в фоне пока недоступны").assertExists()
        ui.onNodeWithText("Включить уведомления").performClick()
        // Tapping the first button must ask for the POST_NOTIFICATIONS runtime permission; the
        // shadow records the last permission request.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(ui.activity).lastRequestedPermission.requestedPermissions.single())
        ui.onNodeWithText("Настройки уведомлений Android").performClick()
        // nextStartedActivity hands out started activities in order, so each one is read right
        // after the click that started it.
        val page = shadowOf(ui.activity.application).nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, page.action)
        assertEquals(ui.activity.packageName, page.getStringExtra(Settings.EXTRA_APP_PACKAGE))
        ui.onNodeWithText("Разрешить полноэкранные уведомления").performClick()
        val fullScreen = shadowOf(ui.activity.application).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, fullScreen.action)
        // The full-screen page is addressed by a package: URI in its data, unlike the notification
        // page, which takes the package as an extra.
        assertEquals("package:${ui.activity.packageName}", fullScreen.dataString)
    }

    @Test
    fun theFullScreenCallPromptOpensItsSystemPageOnce() {
        // The prompt appears straight after sign-in, without opening settings.
        ui.runOnUiThread { repo.authenticate(stub.url, "alice", "password1") }
        waitFor("Полноэкранные входящие звонки")
        ui.onNodeWithText("Разрешить").performClick()
        val page = shadowOf(ui.activity.application).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, page.action)
        assertEquals("package:${ui.activity.packageName}", page.dataString)
        ui.onNodeWithText("Полноэкранные входящие звонки").assertDoesNotExist()
        // After the prompt is answered, "shown-v1" is stored as true in the
        // "incoming-screen-setup" preferences, which keeps the prompt from showing a second time.
        assertTrue(ui.activity.getSharedPreferences("incoming-screen-setup", 0).getBoolean("shown-v1", false))
    }

    @Test
    @Config(qualifiers = TALL)
    fun signOutAsksFirstAndCancelKeepsTheSession() {
        openSettings()
        ui.onNodeWithText("Выйти из аккаунта").performClick()
        ui.onNodeWithText("Выйти из аккаунта?").assertExists()
        ui.onNodeWithText("Отмена").performClick()
        ui.onNodeWithText("Выйти из аккаунта?").assertDoesNotExist()
        ui.onNodeWithText("@alice").assertExists()
        assertEquals("alice", repo.state.value.session?.user?.username)
        // Cancelling must send no logout request, as the stub's request log shows.
        assertTrue(stub.requestLog.none { it == "POST /api/logout" })
    }

    @Test
    fun theEmailCodeStepRefusesAWrongPasswordAndAWrongCode() {
        openSettings()
        ui.onNodeWithText("Привязать почту").performClick()
        // With the fields empty, asking for a code is disabled.
        ui.onNodeWithText("Получить код").assertIsNotEnabled()
        ui.onNodeWithText("Адрес").performTextInput("alice@example.org")
        ui.onNodeWithText("Текущий пароль").performTextInput("wrong-password")
        ui.onNodeWithText("Получить код").performClick()
        // The wrong password is refused, and the error text is shown in the dialog.
        waitFor("Неверный пароль")
        ui.onNodeWithText("Текущий пароль").performTextReplacement("password1")
        ui.onNodeWithText("Получить код").performClick()
        waitFor("Код отправлен на alice@example.org")
        // Right after sending, the resend button shows a countdown and stays disabled.
        ui.onNodeWithText("Отправить код ещё раз через", substring = true).assertIsNotEnabled()
        // A code containing a letter keeps Подтвердить disabled.
        ui.onNodeWithText("6-значный код").performTextInput("12a345")
        ui.onNodeWithText("Подтвердить").assertIsNotEnabled()
        val code = stub.mailbox.code("alice@example.org")!!
        // The code typed is six digits that differ from the one mailed: 000000, or 111111 if the
        // mailed code happens to be 000000.
        ui.onNodeWithText("6-значный код").performTextReplacement(if (code == "000000") "111111" else "000000")
        ui.onNodeWithText("Подтвердить").assertIsEnabled().performClick()
        waitFor("Код неверный или истёк")
        // Cancelling drops the receipt: the dialog starts again from the address.
        ui.onNodeWithText("Отмена").performClick()
        ui.onNodeWithText("Привязать почту").performClick()
        ui.onNodeWithText("Адрес").assertExists()
    }
}
