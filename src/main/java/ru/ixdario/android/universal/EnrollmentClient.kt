/*
 * Sends one enrollment claim and returns the decoded reply. The request is serialized to JSON and
 * posted, and a 2xx body is parsed. Any other status becomes HttpError, which
 * EnrollmentErrorMapper uses to tell a rejected code from network trouble.
 */
package ru.ixdario.android.universal

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Клиент claim: `POST <baseUrl>/api/v1/devices/claim` с [ClaimRequest], ответ — [ClaimResponse].
 * Ответ сервера не 2xx бросает [HttpError], сетевые сбои — [IOException].
 */
class EnrollmentClient(
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build(),
) {
    /**
     * Unknown keys in the reply are skipped, so extra server fields do not break decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /** Ошибка HTTP от сервера claim с её кодом. */
    class HttpError(val code: Int) : IOException("claim HTTP $code")

    fun claim(baseUrl: String, request: ClaimRequest): ClaimResponse {
        val body = json.encodeToString(ClaimRequest.serializer(), request)
        val httpRequest = Request.Builder()
            .url("${baseUrl.trimEnd('/')}/api/v1/devices/claim")
            .post(body.toRequestBody("application/json".toMediaType()))
            .build()
        /**
         * execute blocks, so claim has to be called off the main thread. use closes the response
         * on every path.
         */
        client.newCall(httpRequest).execute().use { resp ->
            if (!resp.isSuccessful) throw HttpError(resp.code)
            // A missing body is decoded from an empty string, which throws a serialization error.
            return json.decodeFromString(ClaimResponse.serializer(), resp.body?.string().orEmpty())
        }
    }
}
