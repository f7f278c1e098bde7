/*
 * Sends a device heartbeat to a given endpoint and turns the HTTP outcome into a HeartbeatResult.
 * The request body is built from the call's arguments and the device credential goes in a header.
 * A decoded 200 response yields either Revoked or Ok with the server's version and update fields.
 * The trusted flag only matters for a 401, and thrown exceptions are mapped to NetworkError or
 * ServerError instead of reaching the caller.
 */
package ru.ixdario.android.universal

import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Android-клиент device API.
 *
 * Heartbeat  — `POST` на `endpointUrl` с заголовком `X-Device-Credential`.
 *              - 200 + body.revoked=true           → [HeartbeatResult.Revoked]
 *              - 401 от trusted endpoint           → [HeartbeatResult.Revoked]
 *              - 401 от UNTRUSTED endpoint         → [HeartbeatResult.AuthFailed]
 *              - прочие коды / malformed           → [HeartbeatResult.ServerError]
 *              - сетевые ошибки                    → [HeartbeatResult.NetworkError]
 */
class DeviceApiClient(
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build(),
) {
    /**
     * Fields the response model does not declare are skipped instead of failing decoding, so new
     * server fields leave older clients on the Ok path.
     */
    private val json = Json { ignoreUnknownKeys = true }

    suspend fun heartbeat(
        endpointUrl: String,
        trusted: Boolean,
        deviceId: String,
        credential: String,
        registered: Boolean,
        networkType: String?,
        appVersion: String,
        configVersion: Int?,
        appVersionCode: Long? = null,
        androidVersion: String? = null,
        sdkInt: Int? = null,
        vpnActive: Boolean? = null,
    ): HeartbeatResult {
        // Encoding runs outside the try, so an encoding exception reaches the caller instead of
        // becoming a result.
        val body = json.encodeToString(
            HeartbeatRequest.serializer(),
            HeartbeatRequest(
                deviceId = deviceId,
                appVersion = appVersion,
                registered = registered,
                networkType = networkType,
                configVersion = configVersion,
                appVersionCode = appVersionCode,
                androidVersion = androidVersion,
                sdkInt = sdkInt,
                vpnActive = vpnActive,
            ),
        )
        return try {
            // A malformed endpointUrl makes OkHttp throw IllegalArgumentException here, which the
            // final catch turns into ServerError.
            val request = Request.Builder()
                .url(endpointUrl)
                .addHeader("X-Device-Credential", credential)
                .post(body.toRequestBody("application/json".toMediaType()))
                .build()
            // The use block closes the response on every branch, including the early returns from
            // the when.
            client.newCall(request).execute().use { resp ->
                when {
                    resp.isSuccessful -> {
                        // A missing body becomes an empty string, which fails decoding and ends as
                        // a malformed ServerError.
                        val text = resp.body?.string().orEmpty()
                        val parsed = runCatching {
                            json.decodeFromString(HeartbeatResponse.serializer(), text)
                        }.getOrNull()
                        // 200 + неразбираемое тело → серверная ошибка,
                        // НЕ revoke. Валидный ответ с revoked=true — сигнал
                        // отзыва ключа.
                        when {
                            parsed == null -> HeartbeatResult.ServerError("malformed heartbeat response")
                            parsed.revoked -> HeartbeatResult.Revoked
                            else -> HeartbeatResult.Ok(
                                configVersion = parsed.configVersion,
                                latestAppVersionCode = parsed.latestAppVersionCode,
                                mandatoryUpdate = parsed.mandatoryUpdate,
                                releaseGeneration = parsed.releaseGeneration,
                                dialingCountryIso = parsed.dialingCountryIso,
                            )
                        }
                    }
                    // This branch is reached only for unsuccessful codes; trusted decides between
                    // Revoked and AuthFailed.
                    resp.code == 401 ->
                        if (trusted) HeartbeatResult.Revoked
                        else HeartbeatResult.AuthFailed("untrusted endpoint 401")
                    else -> HeartbeatResult.ServerError("heartbeat HTTP ${resp.code}")
                }
            }
        } catch (e: UnknownHostException) {
            // UnknownHostException and SocketTimeoutException are IOException subclasses, so they
            // must be caught first; they differ only in the fallback message.
            HeartbeatResult.NetworkError(e.message ?: "unknown host")
        } catch (e: SocketTimeoutException) {
            HeartbeatResult.NetworkError(e.message ?: "timeout")
        } catch (e: IOException) {
            HeartbeatResult.NetworkError(e.message ?: "io error")
        } catch (e: Exception) {
            // Any other exception, such as a bad URL, is reported as a server error rather than a
            // network error.
            HeartbeatResult.ServerError(e.message ?: "error")
        }
    }
}
