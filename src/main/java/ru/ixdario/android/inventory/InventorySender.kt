package ru.ixdario.android.inventory

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Отправка инвентаря устройства:
 *   - кэширование «уже отправленного» хэша для dedup'а
 *   - throttle «не чаще раза в день»
 *   - возврат Boolean для caller'а
 *
 * Дополнительно: retry-канал. Если отправка не удалась (нет credential /
 * отказ клиента), делаем экспоненциальный retry с лимитом —
 * чтобы первый раз отказ сети не оставлял устройство без инвентаря
 * на сутки.
 */
class InventorySender(
    private val context: Context,
    private val collector: DeviceInventoryCollector,
    private val client: InventoryApiClient,
) {
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private val _lastSentAt = MutableStateFlow(prefs.getLong(KEY_LAST_SENT, 0L))
    val lastSentAt: StateFlow<Long> = _lastSentAt

    private val _pendingRetry = MutableStateFlow(false)
    val pendingRetry: StateFlow<Boolean> = _pendingRetry

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var retryJob: Job? = null
    @Volatile
    private var retryDelayMs: Long = INITIAL_RETRY_MS

    private fun stableHash(inv: DeviceInventory): String = stableInventoryHash(inv)

    /**
     * Возвращает true если отправка прошла. False — отправка не нужна
     * или не удалась (тогда поставлен отложенный retry).
     */
    suspend fun sendIfNeeded(credential: String): Boolean {
        if (credential.isBlank()) {
            scheduleRetry()
            return false
        }

        val now = System.currentTimeMillis()
        val lastSent = _lastSentAt.value
        val lastHash = prefs.getString(KEY_LAST_HASH, null)
        val inventory = collector.collect()
        val currentHash = stableHash(inventory)

        val hashChanged = lastHash != currentHash
        val recentEnough = lastSent != 0L && (now - lastSent) < MAX_INTERVAL_MS
        val shouldSend = !(recentEnough && !hashChanged)
        Log.i("InventorySender",
            "sendIfNeeded: lastSent=$lastSent now=$now hashChanged=$hashChanged shouldSend=$shouldSend")
        if (!shouldSend) return false

        return sendNow(inventory, currentHash, credential)
    }

    suspend fun sendNow(credential: String): Boolean {
        if (credential.isBlank()) {
            scheduleRetry()
            return false
        }
        val inventory = collector.collect()
        return sendNow(inventory, stableHash(inventory), credential)
    }

    private suspend fun sendNow(
        inventory: DeviceInventory,
        currentHash: String,
        credential: String,
    ): Boolean {
        val ok = client.send(inventory, credential)
        if (ok) {
            val now = System.currentTimeMillis()
            _lastSentAt.value = now
            prefs.edit()
                .putLong(KEY_LAST_SENT, now)
                .putString(KEY_LAST_HASH, currentHash)
                .apply()
            resetRetry()
        } else {
            scheduleRetry()
        }
        return ok
    }

    private fun scheduleRetry() {
        if (retryJob?.isActive == true) return
        _pendingRetry.value = true
        retryJob = scope.launch {
            delay(retryDelayMs)
            retryDelayMs = (retryDelayMs * RETRY_FACTOR).coerceAtMost(MAX_RETRY_MS)
            _pendingRetry.value = false
            // Повторный вызов sendIfNeeded — на стороне caller'а;
            // здесь только сбрасываем флаг ожидания.
        }
    }

    private fun resetRetry() {
        retryDelayMs = INITIAL_RETRY_MS
        _pendingRetry.value = false
        retryJob?.cancel()
        retryJob = null
    }

    companion object {
        private const val PREFS = "telefonia_inventory"
        private const val KEY_LAST_SENT = "last_sent_at"
        private const val KEY_LAST_HASH = "last_hash"
        // 24 часа — если хеш не менялся, не reping'уем чаще
        private const val MAX_INTERVAL_MS = 24L * 60L * 60L * 1000L
        private const val INITIAL_RETRY_MS = 30_000L      // 30с первый ретрай
        private const val RETRY_FACTOR = 2L
        private const val MAX_RETRY_MS = 60L * 60L * 1000L // cap 1ч
    }
}

fun stableInventoryHash(inventory: DeviceInventory): String {
    val hardware = inventory.hardware
    val os = inventory.os
    val app = inventory.app
    val key = listOf(
        hardware.manufacturer, hardware.brand, hardware.model, hardware.device, hardware.product, hardware.hardware,
        os.buildId, os.fingerprint, os.sdkInt.toString(),
        app.packageName, app.versionName, app.versionCode.toString(),
        app.signingSha256 ?: "",
    ).joinToString("|")
    // Лёгкий воспроизводимый hash без crypto-зависимостей —
    // мы просто хотим знать «изменилось ли».
    return key.hashCode().toString()
}
