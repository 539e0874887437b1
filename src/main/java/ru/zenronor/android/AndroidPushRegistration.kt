/*
 * Registers this device's push token with the server through whichever client is current, one
 * attempt at a time under pushSync. syncPush first drains any pending unregister, then reads the
 * server's push capability, then posts the device id and FCM token. Every stage rechecks the
 * generation captured at launch, so work for a replaced login stops without a trace. Failures that
 * look transient schedule another syncPush with a delay that doubles from one second up to a
 * minute. reset cancels that retry and restores the delay.
 */
package ru.zenronor.android

import android.content.Context

import androidx.core.app.NotificationManagerCompat

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Регистрация FCM-токена устройства на сервере: синхронизация под мьютексом
 *  и переповтор с экспоненциальной задержкой. */
class AndroidPushRegistration(
    private val context: Context,
    parent: CoroutineScope,
    private val state: StateFlow<AppState>,
    private val secure: SecureStore,
    private val update: ((AppState) -> AppState) -> Unit,
    private val client: () -> APIClient?,
    private val generation: () -> Int,
    private val drainPendingUnregister: suspend () -> Boolean,
) {
    private val operations = SessionOperationOwner(parent)
    private val scope get() = operations.scope
    private val api get() = client()
    /**
     * This is read fresh on each access, so comparing it with the value captured at launch detects
     * a login change during any suspension.
     */
    private val epoch get() = generation()
    /**
     * This stays set across syncs and resets, so a later syncPush can register it. While it is
     * null, registration stops at the Firebase status message.
     */
    private var fcmToken: String? = null
    /** Отложенный переповтор синка с экспоненциальной задержкой при ошибке регистрации. */
    private var retry: Job? = null
    private var retryDelay: Long = 1000
    private val pushSync = Mutex()
    /** Cancel ordinary push work for a superseded login. */
    fun reset() {
        retry?.cancel(); retry = null; retryDelay = 1000; operations.reset()
    }

    /** Пришёл новый FCM-токен устройства — запомнить и сразу вписать в регистрацию. */
    fun pushToken(token: String) {
        fcmToken = token
        syncPush()
    }

    fun pushStatus(message: String) =
        update { it.copy(pushStatus = message) }

    fun syncPush() {
        // Any pending delayed retry is dropped so that only this call's attempt proceeds. With no
        // client there is nothing to register.
        retry?.cancel(); retry = null
        val issuedClient = api ?: return; val startedEpoch = epoch
        scope.launch {
            pushSync.withLock {
                // The lock may be acquired only after a login change, so both the generation and
                // the client instance must still match.
                if (startedEpoch != epoch || api !== issuedClient) return@withLock
                try {
                    if (!drainPendingUnregister()) {
                        pushStatus("Ожидается завершение выхода из прежнего аккаунта для push")
                        return@withLock
                    }
                    if (startedEpoch != epoch) return@withLock
                    val capability = wireJson.decodeFromString<PushCapability>(
                        issuedClient.raw("/api/android/devices", "GET", null),
                    )
                    // A response can still arrive after a session transition began. Do not let
                    // that stale response hand out the previous account's FCM token.
                    if (startedEpoch != epoch) return@withLock
                    if (!capability.enabled) { pushStatus("На сервере ожидается настройка FCM"); return@withLock }
                    val token = fcmToken ?: run {
                        pushStatus("Ожидается настройка Firebase в Android-сборке")
                        return@withLock
                    }
                    issuedClient.raw("/api/android/devices", "POST", obj(
                        "deviceId" to secure.deviceID(), "token" to token,
                        "preview" to true, "calls" to true, "messages" to true,
                    ))
                    // Success resets the backoff only for the current generation, so a stale
                    // completion cannot shorten a newer session's delays.
                    if (startedEpoch == epoch) retryDelay = 1000
                    if (startedEpoch == epoch) pushStatus(
                    if (NotificationManagerCompat.from(context).areNotificationsEnabled())
                        "Push подключён"
                    else
                        "Push подключён, но уведомления выключены в Android",
                )
                } catch (error: CancellationException) { throw error } catch (error: Exception) {
                    if (startedEpoch == epoch) {
                        // A stale epoch's error describes the old client/token pair. Do not
                        // overwrite the new visible session's status with an old retry message.
                        val notFound = error is APIException && error.status == 404
                        pushStatus(
                            if (notFound) "На сервере ожидается обновление для Android"
                            else "Не удалось зарегистрировать push. Повторяем…",
                        )
                        // Client errors other than 429, including 404, are not retried. 5xx, 429
                        // and non-API exceptions go on to the backoff.
                        if (error is APIException && (error.status < 500) && error.status != 429) return@withLock
                        val delayMs = retryDelay
                        // For example, the delays go 1000, 2000, 4000 … 32000 ms, then stay at
                        // 60000 ms.
                        retryDelay = (retryDelay * 2).coerceAtMost(60_000)
                        // The retry calls syncPush only if the session is unchanged. Clearing
                        // retry first stops that syncPush from cancelling this very job. The new
                        // attempt waits for the lock like any other.
                        retry = scope.launch { delay(delayMs); if (startedEpoch == epoch && api === issuedClient) { retry = null; syncPush() } }
                    }
                }
            }
        }
    }
}
