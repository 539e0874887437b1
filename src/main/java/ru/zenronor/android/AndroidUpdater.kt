/*
 * Blocks an update install during a call, transfer, recording, voice file, pending send or
 * loading.
 */
package ru.zenronor.android

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

fun androidUpdateInstallBlocked(state: AppState): Boolean =
    state.call != null ||
        state.transferring ||
        state.recording ||
        state.voiceFile != null ||
        state.sending.isNotEmpty() ||
        state.loading

/*
 * Runs the app's in-place update flow: it checks a remote manifest, downloads the APK into a
 * private updates directory, verifies it and hands out an installer Intent. All progress goes into
 * one StateFlow of AndroidUpdateState, and each step replaces it with a copy. A startup coroutine
 * restores an already verified download and deletes stale files. check, download and
 * installationIntent all join it first, so they never race that cleanup. Only one check or
 * download job runs at a time, tracked in operation, and ready.json persists the verified manifest
 * so a finished download survives restarts.
 */
/**
 * Construction immediately launches initialization in scope, so file work starts as soon as an
 * instance exists.
 */
class AndroidUpdater(
    private val context: Context,
    private val scope: CoroutineScope,
) {
    /**
     * The single writable source of state; callers only see the read-only state view.
     */
    private val mutable = MutableStateFlow(AndroidUpdateState())
    val state: StateFlow<AndroidUpdateState> = mutable.asStateFlow()
    private val client = AndroidUpdateClient("https://updates.example")
    private val directory = File(context.filesDir, "updates")
    private val metadata = File(directory, "ready.json")
    private val preferences = context.getSharedPreferences("android-updates", Context.MODE_PRIVATE)
    /**
     * Latest check or download job; an active job blocks new ones, and cancelDownload cancels it.
     */
    private var operation: Job? = null

    // Restores an already downloaded and verified update, removing leftovers of earlier runs.
    private val initialization = scope.launch {
        // Runs on the IO dispatcher because it lists, reads and deletes files.
        val ready = withContext(Dispatchers.IO) {
            directory.mkdirs()
            // Files ending in .partial are metadata writes that never reached the rename in
            // download, so they are always discarded.
            directory.listFiles().orEmpty()
                .filter { it.name.endsWith(".partial") }
                .forEach { it.delete() }

            // Any failure here yields null, so nothing is restored: a missing file, one over 32768
            // bytes, bad JSON, failed validation, a version or SDK mismatch, or a failed APK
            // check.
            val stored = runCatching {
                require(metadata.isFile && metadata.length() <= 32L * 1024L)
                val manifest = wireJson.decodeFromString(
                    AndroidUpdateManifest.serializer(),
                    metadata.readText(),
                ).validateAndroidUpdate(client.origin)
                // After the update is installed, verifyPackage rejects the kept APK because its
                // code no longer exceeds the installed code, so the stale APK and metadata get
                // removed below.
                require(manifest.versionCode > 17L && manifest.minSdk <= Build.VERSION.SDK_INT)
                verifyPackage(file(manifest), manifest)
                manifest
            }.getOrNull()

            // Every APK except the one named for the restored manifest is deleted, so at most one
            // APK remains.
            val saved = stored?.let(::file)
            directory.listFiles().orEmpty()
                .filter { it.name.endsWith(".apk") && it != saved }
                .forEach { it.delete() }

            // The metadata is dropped when it was not restored, so a bad file is not retried on
            // every start.
            if (stored == null) metadata.delete()
            stored
        }
        // Only a successful restore changes state; otherwise the default state is kept.
        ready?.let {
            mutable.update {
                it.copy(
                    phase = AndroidUpdatePhase.READY,
                    release = ready,
                    message = "Обновление загружено",
                )
            }
        }
    }

    /**
     * The name comes from the manifest hash, which lets restore and cleanup tell which APK belongs
     * to the saved manifest.
     */
    private fun file(manifest: AndroidUpdateManifest) =
        File(directory, "zenronor-${manifest.sha256}.apk")

    /**
     * Sets visible, which only dismiss clears, then runs a non-throttled check.
     */
    fun open() {
        mutable.update { it.copy(visible = true) }
        check()
    }

    /**
     * Records the dismissed versionCode so later checks skip the prompt for that release but show
     * it again for a different code.
     */
    fun dismiss() {
        state.value.release?.let { release ->
            preferences.edit().putLong("dismissed-version", release.versionCode).apply()
        }
        mutable.update { it.copy(visible = false, prompt = false) }
    }

    /**
     * automatic only enables the six-hour throttle; manual checks ignore it.
     */
    fun check(automatic: Boolean = false) {
        if (operation?.isActive == true ||
            state.value.phase in setOf(AndroidUpdatePhase.INSTALLER)
        ) return

        // With no stored time, elapsed is the whole clock value and the check runs. A check two
        // hours ago gives 7200000 ms, which is inside the 21600000 ms window, so it returns. A
        // clock set backwards gives a negative value and also lets the check run.
        val lastTime = preferences.getLong("checked-at", 0L)
        val elapsed = System.currentTimeMillis() - lastTime
        // Automatic checks run at most once every six hours.
        if (automatic && elapsed in 0..<6L * 60L * 60L * 1000L) return

        operation = scope.launch {
            // A restored READY update must not be overwritten by a fresh check, which would
            // replace phase and release.
            initialization.join()
            if (state.value.phase == AndroidUpdatePhase.READY) return@launch

            mutable.update {
                it.copy(
                    phase = AndroidUpdatePhase.CHECKING,
                    message = "Проверяем обновления…",
                )
            }
            try {
                val manifest = withContext(Dispatchers.IO) { client.latest() }
                // The time is saved only after latest returns without throwing, so failed checks
                // do not count toward the throttle.
                preferences.edit()
                    .putLong("checked-at", System.currentTimeMillis())
                    .apply()
                // Null is tested first so the later branches can read manifest fields.
                val phase = when {
                    manifest == null -> AndroidUpdatePhase.UNPUBLISHED
                    manifest.versionCode <= 17L -> AndroidUpdatePhase.CURRENT
                    manifest.minSdk > Build.VERSION.SDK_INT -> AndroidUpdatePhase.INCOMPATIBLE
                    else -> AndroidUpdatePhase.AVAILABLE
                }
                mutable.update {
                    // The prompt is shown only for versions the user has not dismissed.
                    val prompt = phase == AndroidUpdatePhase.AVAILABLE &&
                        preferences.getLong("dismissed-version", 0L) != manifest!!.versionCode
                    it.copy(
                        phase = phase,
                        release = manifest,
                        message = when (phase) {
                            AndroidUpdatePhase.UNPUBLISHED -> "Новые версии пока не опубликованы"
                            AndroidUpdatePhase.CURRENT -> "У вас последняя версия"
                            AndroidUpdatePhase.INCOMPATIBLE ->
                                "Новая версия требует более новой версии Android"
                            else -> "Доступна версия ${manifest?.versionName}"
                        },
                        prompt = prompt,
                    )
                }
            } catch (cause: CancellationException) {
                // Cancellation is rethrown so it propagates rather than being shown as ERROR.
                throw cause
            } catch (_: Exception) {
                mutable.update {
                    it.copy(
                        phase = AndroidUpdatePhase.ERROR,
                        message = "Не удалось проверить обновления. Проверьте соединение и повторите.",
                    )
                }
            }
        }
    }

    fun download() {
        // Downloads the release found by the last check or restore and does nothing without one.
        val manifest = state.value.release ?: return
        // Refuses while a job runs, while busy is set, or when the release is not newer or not
        // compatible.
        if (operation?.isActive == true ||
            state.value.busy ||
            manifest.versionCode <= 17L ||
            manifest.minSdk > Build.VERSION.SDK_INT
        ) return

        operation = scope.launch {
            initialization.join()
            mutable.update {
                it.copy(
                    phase = AndroidUpdatePhase.DOWNLOADING,
                    received = 0,
                    message = "Загружаем обновление…",
                )
            }
            try {
                withContext(Dispatchers.IO) {
                    directory.mkdirs()
                    val destination = file(manifest)
                    // Each progress value from the client is written straight into state.
                    client.download(manifest, destination) { value ->
                        mutable.update { it.copy(received = value) }
                    }
                    mutable.update {
                        it.copy(
                            phase = AndroidUpdatePhase.VERIFYING,
                            message = "Проверяем APK…",
                        )
                    }
                    // The APK is verified before metadata is written, so ready.json is written
                    // only after the APK passed verification.
                    verifyPackage(file(manifest), manifest)

                    // A cancellation that arrived during verification stops here, before any
                    // metadata is persisted.
                    coroutineContext.ensureActive()
                    // Metadata is written to a temporary file first so that a half-written one is never restored.
                    val pending = File(directory, "ready.json.partial")
                    pending.writeText(wireJson.encodeToString(AndroidUpdateManifest.serializer(), manifest))
                    // A failed rename is turned into an exception so the cleanup below removes the
                    // APK.
                    if (!pending.renameTo(metadata)) throw IOException("Не удалось сохранить обновление")
                    // Older APKs from earlier releases are deleted once this one is recorded.
                    directory.listFiles().orEmpty()
                        .filter { it.name.endsWith(".apk") && it != destination }
                        .forEach { it.delete() }
                }
                mutable.update {
                    it.copy(
                        phase = AndroidUpdatePhase.READY,
                        message = "Всё готово. Android попросит подтвердить установку.",
                    )
                }
            } catch (cause: CancellationException) {
                // NonCancellable is needed because the job is already cancelled; without it
                // withContext would throw at once and the files would stay.
                withContext(NonCancellable + Dispatchers.IO) {
                    file(manifest).delete()
                    metadata.delete()
                }
                mutable.update {
                    it.copy(
                        phase = AndroidUpdatePhase.AVAILABLE,
                        received = 0,
                        message = "Загрузка отменена",
                    )
                }
                throw cause
            } catch (cause: Exception) {
                // The exception message becomes the shown message, for example one of the require
                // texts from verifyPackage.
                withContext(Dispatchers.IO) {
                    file(manifest).delete()
                    metadata.delete()
                }
                mutable.update {
                    it.copy(
                        phase = AndroidUpdatePhase.ERROR,
                        message = cause.message ?: "Не удалось загрузить обновление",
                    )
                }
            }
        }
    }

    fun cancelDownload() {
        // Only the download phase can be cancelled; once the job reports VERIFYING, this does
        // nothing.
        if (state.value.phase == AndroidUpdatePhase.DOWNLOADING) operation?.cancel()
    }

    /**
     * Returns null unless a verified update is READY or already handed to the installer, and
     * checks the APK again right before handing it out.
     */
    suspend fun installationIntent(): Intent? {
        initialization.join()
        // INSTALLER is accepted so the Intent can be issued again.
        if (operation?.isActive == true ||
            state.value.phase !in setOf(AndroidUpdatePhase.READY, AndroidUpdatePhase.INSTALLER)
        ) return null

        val manifest = state.value.release ?: return null
        mutable.update {
            it.copy(
                phase = AndroidUpdatePhase.VERIFYING,
                message = "Проверяем APK перед установкой…",
            )
        }
        return try {
            withContext(Dispatchers.IO) { verifyPackage(file(manifest), manifest) }
            // The authority must match a FileProvider declared by the app under that name, or
            // getUriForFile throws and the files are deleted below.
            val uri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.files",
                file(manifest),
            )
            mutable.update {
                it.copy(
                    phase = AndroidUpdatePhase.INSTALLER,
                    message = "Подтвердите установку в окне Android",
                )
            }
            // The read grant lets the installer open the content URI, and EXTRA_RETURN_RESULT asks
            // for the installer's result.
            Intent(Intent.ACTION_INSTALL_PACKAGE)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                .putExtra(Intent.EXTRA_RETURN_RESULT, true)
        } catch (cause: CancellationException) {
            // A cancelled caller leaves the files untouched, so state goes back to READY.
            mutable.update {
                it.copy(
                    phase = AndroidUpdatePhase.READY,
                    message = "Обновление готово к установке",
                )
            }
            throw cause
        } catch (_: Exception) {
            // Any verification or URI failure deletes the APK and metadata, so the user must
            // download again.
            withContext(Dispatchers.IO) {
                file(manifest).delete()
                metadata.delete()
            }
            mutable.update {
                it.copy(
                    phase = AndroidUpdatePhase.ERROR,
                    message = "Проверка APK не пройдена. Загрузите обновление заново.",
                )
            }
            null
        }
    }

    /**
     * Resets to READY after the installer closes so installation can be retried, and leaves state
     * alone when there is no release.
     */
    fun installerReturned(
        message: String =
            "Обновление готово. Если установка отменена, её можно повторить.",
    ) {
        mutable.update {
            if (it.release == null) it else it.copy(
                phase = AndroidUpdatePhase.READY,
                message = message,
            )
        }
    }

    /**
     * Throws on any mismatch; every caller treats an exception as failed verification.
     */
    @Suppress("DEPRECATION")
    private fun verifyPackage(
        apk: File,
        manifest: AndroidUpdateManifest,
    ) {
        // The manifest-level file check runs before the PackageManager parses the archive.
        verifyAndroidUpdateFile(apk, manifest)
        val manager = context.packageManager
        // GET_SIGNING_CERTIFICATES and longVersionCode exist from API 28; older devices use the
        // deprecated signatures and versionCode.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageManager.GET_SIGNING_CERTIFICATES
        } else {
            PackageManager.GET_SIGNATURES
        }
        val archive = manager.getPackageArchiveInfo(apk.absolutePath, flags)
            ?: throw IOException("Файл не является APK")
        // The running app's own package info is the baseline for version and signer comparison.
        val installed = manager.getPackageInfo(context.packageName, flags)
        fun code(info: PackageInfo) =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode
            else info.versionCode.toLong()

        // The APK must be a newer build of this very app matching the manifest.
        require(
            archive.packageName == context.packageName &&
                code(archive) == manifest.versionCode &&
                archive.versionName == manifest.versionName &&
                code(archive) > code(installed),
        ) { "APK не соответствует новой версии Клювика" }
        // A null applicationInfo yields null, which never equals minSdk, so the check fails.
        require(
            archive.applicationInfo?.minSdkVersion == manifest.minSdk &&
                manifest.minSdk <= Build.VERSION.SDK_INT,
        ) { "APK несовместим с этой версией Android" }

        // Missing signer data becomes an empty list before sameApkSigners compares the two sides.
        fun signatures(info: PackageInfo): List<ByteArray> =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                info.signingInfo?.apkContentsSigners.orEmpty().map { it.toByteArray() }
            } else {
                @Suppress("DEPRECATION")
                info.signatures.orEmpty().map { it.toByteArray() }
            }
        require(sameApkSigners(signatures(installed), signatures(archive))) {
            "Подпись APK отличается от установленного Клювика. Обновление отклонено."
        }
    }
}
