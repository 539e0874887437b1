/*
 * Fetches a small JSON update manifest from a fixed server origin and downloads the APK it names
 * into a local file. latest() requests the manifest, caps its body size, decodes it and passes it
 * to validateAndroidUpdate with the origin. download() validates that manifest again, streams the
 * file into a sibling .partial file while checking its size, verifies it and renames it into
 * place. Both methods share one OkHttp client with redirects turned off, and download() cancels
 * its HTTP call when its coroutine is cancelled.
 */
package ru.zenronor.android

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The default client fails a connect after 20 s, a stalled read after 60 s and a whole call after
 * 10 minutes. It does not follow redirects, so a 3xx response reaches the status checks as a
 * failure.
 */
class AndroidUpdateClient(
    val origin: String,
    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .callTimeout(10, TimeUnit.MINUTES)
        .followRedirects(false)
        .followSslRedirects(false)
        .build(),
) {
    init {
        validatedServer(origin)
    }

    suspend fun latest(): AndroidUpdateManifest? {
        val request = Request.Builder()
            .url("$origin/android/latest.json")
            .header("Accept", "application/json")
            .header("Cache-Control", "no-cache, no-store")
            .build()
        return http.newCall(request).await().use { response ->
            if (response.code == 404) return null
            if (response.code != 200) throw IOException("Не удалось проверить обновления. Повторите позже.")
            val body = response.body ?: throw IOException("Пустое описание обновления")
            // A length of -1 (unknown) passes here and is caught by the bounded read below.
            if (body.contentLength() > 32 * 1024) {
                require(false) { "Описание обновления слишком большое" }
            }
            // Reads at most one byte past the limit so an oversized body can be detected
            val bytes = body.byteStream().use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(4096)
                while (output.size() <= 32 * 1024) {
                    // Each read asks for at most 32 KiB + 1 minus what is already held. With 32
                    // 768 bytes buffered it asks for 1 byte, so the loop ends at 32 769 bytes at
                    // most.
                    val count = input.read(buffer, 0, minOf(buffer.size, 32 * 1024 + 1 - output.size()))
                    if (count < 0) break
                    output.write(buffer, 0, count)
                }
                output.toByteArray()
            }
            if (bytes.size > 32 * 1024) require(false) { "Описание обновления слишком большое" }
            wireJson.decodeFromString<AndroidUpdateManifest>(bytes.toString(Charsets.UTF_8)).validateAndroidUpdate(origin)
        }
    }

    suspend fun download(
        manifest: AndroidUpdateManifest,
        destination: File,
        progress: (Long) -> Unit,
    ): Unit = coroutineScope {
        manifest.validateAndroidUpdate(origin)
        // The partial file sits in the same directory as the destination, so renameTo moves it
        // within one directory.
        val partial = File(destination.parentFile, "${destination.name}.partial")
        try {
            val call = http.newCall(Request.Builder()
                .url(manifest.url)
                .header("Accept-Encoding", "identity")
                .build())
            val response = call.await()
            // Cancels the HTTP call once this scope is cancelled
            val watcher = launch(start = CoroutineStart.UNDISPATCHED) {
                try {
                    awaitCancellation()
                } catch (exception: Throwable) {
                    call.cancel()
                    throw exception
                }
            }
            try {
                response.use { response ->
                    if (response.code != 200) throw IOException("Не удалось скачать обновление. Повторите загрузку.")
                    val body = response.body ?: throw IOException("Пустой APK")
                    val declared = body.contentLength()
                    // A length of -1 skips this check, and the running count below still enforces
                    // manifest.size.
                    if (declared != -1L && declared != manifest.size) {
                        throw IOException("Размер загрузки не совпал с описанием обновления")
                    }
                    var loaded = 0L
                    body.byteStream().use { input ->
                        FileOutputStream(partial).use { output ->
                            val buffer = ByteArray(64 * 1024)
                            while (true) {
                                ensureActive()
                                val count = input.read(buffer)
                                if (count < 0) break
                                loaded += count
                                if (loaded > manifest.size) throw IOException("APK превысил ожидаемый размер")
                                output.write(buffer, 0, count)
                                progress(loaded)
                            }
                            // Syncs the bytes to storage before the file is verified and renamed.
                            output.fd.sync()
                        }
                    }
                    verifyAndroidUpdateFile(partial, manifest)
                    ensureActive()
                    if (!partial.renameTo(destination)) throw IOException("Не удалось сохранить APK")
                }
            } finally {
                // coroutineScope waits for its children, so the watcher must be cancelled or
                // download would never return.
                watcher.cancel()
            }
        } catch (exception: Exception) {
            // If the scope was cancelled, this throws CancellationException in place of the
            // IOException caused by call.cancel.
            ensureActive()
            throw exception
        } finally {
            // Runs on every path; after a successful rename the partial file is already gone.
            partial.delete()
        }
    }
}
