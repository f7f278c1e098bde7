/*
 * Posts a device inventory as JSON on the IO dispatcher and turns every outcome into a Boolean:
 * true for a 2xx reply, and false for a non-2xx code or any exception from the request. Each
 * failure is logged.
 */
package ru.ixdario.android.inventory

import android.util.Log
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Отправка [DeviceInventory]: `POST <baseUrl>/api/v1/devices/inventory`
 * с заголовком `X-Device-Credential`. true — сервер принял (2xx).
 */
class InventoryApiClient(
    private val baseUrl: String,
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build(),
) {
    /**
     * encodeDefaults writes out properties that still hold their default values instead of
     * omitting them.
     */
    private val json = Json { encodeDefaults = true }

    suspend fun send(inventory: DeviceInventory, credential: String): Boolean = withContext(Dispatchers.IO) {
        // Encoding happens outside runCatching, so a serialization exception reaches the caller
        // instead of returning false.
        val body = json.encodeToString(DeviceInventory.serializer(), inventory)
        runCatching {
            val request = Request.Builder()
                .url("${baseUrl.trimEnd('/')}/api/v1/devices/inventory")
                .addHeader("X-Device-Credential", credential)
                .post(body.toRequestBody("application/json".toMediaType()))
                .build()
            // use closes the response whether or not the call succeeded; the URL trims trailing
            // slashes from baseUrl so the path is not doubled.
            client.newCall(request).execute().use { resp ->
                if (!resp.isSuccessful) Log.w("InventoryApiClient", "inventory HTTP ${resp.code}")
                resp.isSuccessful
            }
        }.onFailure { Log.w("InventoryApiClient", "inventory send failed", it) }.getOrDefault(false)
    }
}
