/*
 * Fetches and decodes the update manifest on the IO dispatcher each time it is called. Every
 * failure is logged and swallowed, so callers only need to check for null.
 */
package ru.ixdario.android.update

import android.util.Log
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Клиент сервера обновлений: `GET <baseUrl>/api/v1/app/manifest` -> [AppVersionManifest].
 * Любая ошибка (сеть, код не 2xx, неразбираемое тело) даёт null.
 */
class UpdateApiClient(
    private val baseUrl: String,
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build(),
) {
    private val json = Json { ignoreUnknownKeys = true }

    suspend fun fetchManifest(): AppVersionManifest? = withContext(Dispatchers.IO) {
        runCatching {
            val request = Request.Builder().url(baseUrl.trimEnd('/') + "/api/v1/app/manifest").get().build()
            // For a non-2xx status, error() throws IllegalStateException, which runCatching turns
            // into null like any other failure.
            client.newCall(request).execute().use { resp ->
                if (!resp.isSuccessful) error("manifest HTTP ${resp.code}")
                // Unknown keys are ignored, and an empty or missing body fails decoding and yields
                // null.
                json.decodeFromString(AppVersionManifest.serializer(), resp.body?.string().orEmpty())
            }
        }.onFailure { Log.w("UpdateApiClient", "manifest fetch failed", it) }.getOrNull()
    }
}
