/*
 * App self-update against the stub's update server (updates.example): the job through
 * MainActivity's update dialog (check at start, download, verify, hand to the Android installer),
 * then the rules it rests on: manifest validation, the check outcomes and their order, each
 * verification failure and the install block.
 */
package ru.zenronor.android

import androidx.core.content.FileProvider
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.io.IOException
import java.security.MessageDigest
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

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
class AndroidUpdateTest {
    /**
     * The rule starts no activity; tests that need the UI launch MainActivity through
     * ActivityScenario, and the others drive the updater directly.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Each test gets its own stub server, which serves the published update and is stopped in
     * close().
     */
    private val stub = StubServer.start()

    // FileProvider keeps its paths per authority in a static map that outlives each test's application
    // (and so its cache and files directories) under Robolectric: start each test without it.
    init { (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear() }
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * The bytes the stub serves as the APK; the expected hash is computed from them.
     */
    private val apk = "APK-0.6.8".toByteArray()
    /**
     * Lowercase hex with two digits per byte, so a SHA-256 digest gives 64 characters.
     */
    private val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }

    @After
    fun close() = stub.close()

    /**
     * A SigningInfo whose only signature is made from cert through Signature(String), which reads
     * the text as hex.
     */
    private fun signing(cert: String) = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(cert))) }

    /** The installed app gets signer "0a0b"; the downloaded file at its updates path answers as [code]/[name] signed by [cert]. */
    private fun packages(hash: String = sha, code: Long = 18, name: String = "0.6.8", cert: String = "0a0b") {
        val manager = shadowOf(context.packageManager)
        // The installed app is always given this signer, so any other cert makes the downloaded
        // file's signer differ.
        manager.getInternalMutablePackageInfo(context.packageName).signingInfo = signing("0a0b")
        // The archive info is registered for the path the updater saves to, named by hash, so hash
        // must match the name the download produces.
        manager.setPackageArchiveInfo(
            File(context.filesDir, "updates/zenronor-$hash.apk").absolutePath,
            PackageInfo().apply {
                packageName = context.packageName
                // The default 18 equals the published versionCode; the signing-failure test passes
                // 19 to create a mismatch.
                longVersionCode = code
                versionName = name
                applicationInfo = ApplicationInfo().apply { minSdkVersion = 26 }
                signingInfo = signing(cert)
            },
        )
    }

    /**
     * The application instance holds the one updater used by both the UI and these tests.
     */
    private fun updater() = (context as ZenronorApplication).updater

    /**
     * Waits up to 20 s and prints the updater's state if the condition never holds.
     */
    private fun waitFor(condition: () -> Boolean) = compose.until(seconds = 20, report = { "${updater().state.value}" }, condition = condition)

    @Test
    fun updateIsCheckedAtStartDownloadedVerifiedAndHandedToTheInstaller() {
        stub.publishUpdate(versionCode = 18, versionName = "0.6.8", minSdk = 26, apk = apk, notes = "Исправления звонков")
        packages()
        // Launching the activity starts the automatic check, so the test presses nothing before
        // the dialog appears.
        val scenario = ActivityScenario.launch(MainActivity::class.java)

        // The dialog's title shows the app name together with the published version name.
        waitFor { compose.onAllNodesWithText("Клювик 0.6.8").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Исправления звонков").assertExists()
        compose.onNodeWithText("Скачать").performClick()
        waitFor { compose.onAllNodesWithText("Установить").fetchSemanticsNodes().isNotEmpty() }
        // The download is stored under its SHA-256 name, and its bytes match what the stub served.
        assertTrue(File(context.filesDir, "updates/zenronor-$sha.apk").readBytes().contentEquals(apk))
        compose.onNodeWithText("Установить").performClick()

        // Android first asks to allow installs from this app; once allowed, the installer opens.
        scenario.onActivity { activity ->
            val settings = shadowOf(activity).nextStartedActivityForResult
            // Because installs from this app are not yet allowed, the first activity started is
            // the settings page to allow them.
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.action)
            shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
            // Granting the permission and then delivering RESULT_OK resumes the update, which
            // moves on to the installer.
            shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null)
        }
        waitFor { updater().state.value.phase == AndroidUpdatePhase.INSTALLER }
        scenario.onActivity { activity ->
            val intent = shadowOf(activity).nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_INSTALL_PACKAGE, intent.action)
            // The APK is handed to the installer through a content URI rather than a file path.
            assertEquals("content", intent.data?.scheme)
        }
        scenario.close()
    }

    @Test
    @Config(qualifiers = TALL)
    fun updateIsCheckedByHandFromTheSettings() {
        stub.createUser("alice", "password1")
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        (context as ZenronorApplication).repository.authenticate(stub.url, "alice", "password1")
        waitFor { compose.onAllNodesWithContentDescription("Настройки").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Настройки").performClick()
        waitFor { compose.onAllNodesWithText("Проверить обновления").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Проверить обновления").performClick()
        // The test waits until this text appears in two nodes at the same time.
        waitFor { compose.onAllNodesWithText("Новые версии пока не опубликованы").fetchSemanticsNodes().size == 2 }
        compose.onNodeWithText("Закрыть").performClick()
        // Closing hides the update dialog, and the assertion below checks that its title is gone.
        waitFor { !updater().state.value.visible }
        compose.onNodeWithText("Обновление Клювика").assertDoesNotExist()
        scenario.close()
    }

    @Test
    fun manifestMustBeSaneAndOnTheUpdateOrigin() {
        val origin = "https://updates.example"
        val good = AndroidUpdateManifest(18, "0.6.8", 26, 10, sha, "$origin/android/a.apk")
        // A valid manifest comes back unchanged.
        assertEquals(good, good.validateAndroidUpdate(origin))
        // Each copy breaks exactly one rule: a foreign host, plain http, a malformed hash, a zero
        // version code, a zero size or a blank version name, and each must throw.
        listOf(
            good.copy(url = "https://evil.example/android/a.apk"),
            good.copy(url = "http://updates.example/android/a.apk"),
            good.copy(sha256 = "XYZ"),
            good.copy(versionCode = 0),
            good.copy(size = 0),
            good.copy(versionName = " "),
        ).forEach { bad -> assertTrue(runCatching { bad.validateAndroidUpdate(origin) }.isFailure) }
    }

    @Test
    fun checkOutcomesFollowTheVersionOrderAndTheDismissedVersion() {
        val updater = updater()
        fun check(expected: AndroidUpdatePhase) {
            val asked = stub.requestLog.size
            updater.check()
            // The wait also needs a new request, so a phase left over from the previous check is
            // not taken as this check's result.
            waitFor { stub.requestLog.size > asked && updater.state.value.phase == expected }
        }
        check(AndroidUpdatePhase.UNPUBLISHED)
        stub.publishUpdate(versionCode = 17, versionName = "0.6.7", minSdk = 26, apk = apk)
        // Version code 17 counts as not newer than the installed app, while 18 further down counts
        // as newer.
        check(AndroidUpdatePhase.CURRENT)
        stub.publishUpdate(versionCode = 18, versionName = "0.6.8", minSdk = 99, apk = apk)
        // A minimum SDK of 99 is above the SDK these tests run on, so the release is incompatible.
        check(AndroidUpdatePhase.INCOMPATIBLE)
        stub.publishUpdate(versionCode = 18, versionName = "0.6.8", minSdk = 26, apk = apk)
        check(AndroidUpdatePhase.AVAILABLE)
        assertTrue(updater.state.value.prompt)
        updater.dismiss()
        check(AndroidUpdatePhase.AVAILABLE)
        // After dismiss, the same version still checks as available but is no longer offered as a
        // prompt.
        assertFalse(updater.state.value.prompt)
        // A successful check was just made, so an automatic one within six hours asks nothing.
        val asked = stub.requestLog.size
        updater.check(automatic = true)
        // Idling runs any work the call posted; the unchanged request count then shows that no
        // request was made.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(asked, stub.requestLog.size)
    }

    @Test
    fun eachVerificationFailureRejectsTheApk() {
        val updater = updater()
        fun download(expected: String) {
            updater.download()
            waitFor { updater.state.value.phase == AndroidUpdatePhase.ERROR }
            assertTrue(updater.state.value.message, updater.state.value.message.startsWith(expected))
            // Each rejection also deletes the downloaded file, so no .apk is left in the updates
            // directory.
            assertFalse(File(context.filesDir, "updates").listFiles().orEmpty().any { it.name.endsWith(".apk") })
        }
        // A well-formed 64-character hash that is not the APK's digest.
        val wrong = "0".repeat(64)
        stub.publishUpdate(versionCode = 18, versionName = "0.6.8", minSdk = 26, apk = apk, sha256 = wrong)
        // The archive info is registered under the wrong hash, because the download file is named
        // by the hash in the manifest.
        packages(hash = wrong)
        updater.check()
        waitFor { updater.state.value.phase == AndroidUpdatePhase.AVAILABLE }
        download("Контрольная сумма APK не совпала")

        stub.publishUpdate(versionCode = 18, versionName = "0.6.8", minSdk = 26, apk = apk)
        updater.check()
        // Waits until the release carries the correct hash, so the next downloads get past the
        // checksum to the signer and version checks.
        waitFor { updater.state.value.phase == AndroidUpdatePhase.AVAILABLE && updater.state.value.release?.sha256 == sha }
        // The signer "0c0d" differs from the installed app's "0a0b".
        packages(cert = "0c0d")
        download("Подпись APK отличается")
        // The archive reports version code 19 while the manifest says 18.
        packages(code = 19)
        download("APK не соответствует новой версии")

        // A file holding only the first three bytes of the APK.
        val file = File(context.cacheDir, "short.apk").apply { writeBytes(apk.copyOf(3)) }
        // A truncated file fails with an IOException, not with one of the verification messages
        // above.
        assertTrue(runCatching { verifyAndroidUpdateFile(file, updater.state.value.release!!) }.exceptionOrNull() is IOException)
        // Two empty signer lists do not count as the same signers.
        assertFalse(sameApkSigners(emptyList(), emptyList()))
        // Signers are compared regardless of order, by the contents of their bytes.
        assertTrue(sameApkSigners(listOf(byteArrayOf(1), byteArrayOf(2)), listOf(byteArrayOf(2), byteArrayOf(1))))
    }

    @Test
    fun installIsBlockedDuringCallsTransfersRecordingsVoiceDraftsSendsAndLoading() {
        val idle = AppState()
        // A default AppState does not block installing.
        assertFalse(androidUpdateInstallBlocked(idle))
        // Each copy sets a single activity, and each one alone blocks the install.
        listOf(
            idle.copy(call = ServerCall("c1", "u1", "u2", "active")),
            idle.copy(transferring = true),
            idle.copy(recording = true),
            idle.copy(voiceFile = File("voice.m4a")),
            idle.copy(sending = setOf("n1")),
            idle.copy(loading = true),
        ).forEach { assertTrue(androidUpdateInstallBlocked(it)) }
    }
}
