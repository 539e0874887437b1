/*
 * Runs app start-up: creates notification channels, builds the shared AppRepository, restores its
 * incoming state, creates the updater on the repository's scope, then sets up Firebase. The
 * repository must exist first, because the updater and the Firebase token job run on its scope and
 * report status through it. Firebase failures only post a status message.
 */
package ru.zenronor.android

import android.app.Application
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.FirebaseMessaging
import java.util.concurrent.CancellationException
import kotlin.math.min
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

class ZenronorApplication : Application() {
    lateinit var repository: AppRepository
        private set
    lateinit var updater: AndroidUpdater
        private set

    override fun onCreate() {
        super.onCreate()
        Notifications.channels(this)
        repository = AppRepository(this)
        repository.incoming.restore()
        updater = AndroidUpdater(this, repository.scope)
        initializeFirebase()
    }

    private fun initializeFirebase() {
        val values = listOf("YOUR_FIREBASE_APP_ID", "YOUR_FIREBASE_API_KEY", "YOUR_FIREBASE_PROJECT_ID", "YOUR_FIREBASE_SENDER_ID")
        // If any of the four configuration values is blank, a status is posted and Firebase setup
        // is skipped.
        if (values.any(String::isBlank)) {
            repository.pushStatus("Для push нужна сборка с настройкой Firebase")
            return
        }
        runCatching {
            // Initializes only when no FirebaseApp exists yet, so a second call does not create
            // another default app.
            if (FirebaseApp.getApps(this).isEmpty()) {
                FirebaseApp.initializeApp(this, FirebaseOptions.Builder()
                    .setApplicationId("YOUR_FIREBASE_APP_ID")
                    .setApiKey("YOUR_FIREBASE_API_KEY")
                    .setProjectId("YOUR_FIREBASE_PROJECT_ID")
                    .setGcmSenderId("YOUR_FIREBASE_SENDER_ID").build())
            }
            // Retry token retrieval with exponential backoff capped at one minute
            repository.scope.launch {
                var delayMillis = 1_000L
                while (true) {
                    try {
                        repository.pushToken(FirebaseMessaging.getInstance().token.await())
                        return@launch
                    } catch (error: CancellationException) {
                        throw error
                    } catch (_: Exception) {
                        repository.pushStatus("Не удалось получить токен Firebase. Повторяем…")
                        delay(delayMillis)
                        // Delays run 1s, 2s, 4s, and so on up to 32s, then stay at 60s.
                        delayMillis = min(delayMillis * 2, 60_000L)
                    }
                }
            }
        }.onFailure { repository.pushStatus("Не удалось настроить Firebase") }
    }
}
