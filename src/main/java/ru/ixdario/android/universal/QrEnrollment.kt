/*
 * Checks that a scanned QR text is an https link and splits it into a server base URL and a token.
 * Any failure returns a short reason string.
 */
package ru.ixdario.android.universal

import java.net.URI
import java.net.URLDecoder

/**
 * Разбор QR-кода подключения: ссылка `https://<сервер>/...?token=<код>`.
 * Адрес подключения — схема и сервер ссылки, код — параметр `token`.
 */
object QrEnrollment {

    sealed class Result {
        data class Success(val url: String, val token: String) : Result()
        data class Error(val reason: String) : Result()
    }

    fun parse(text: String): Result {
        val uri = runCatching { URI(text.trim()) }.getOrNull()
            ?: return Result.Error("not a link")
        if (uri.scheme != "https" || uri.host.isNullOrBlank()) return Result.Error("not an https link")
        // The first token pair wins, and its value is URL-decoded and trimmed, so token=a%20b
        // gives "a b".
        val token = uri.rawQuery.orEmpty().split('&')
            .map { it.split('=', limit = 2) }
            .firstOrNull { it.size == 2 && it[0] == "token" }
            ?.let { URLDecoder.decode(it[1], "UTF-8").trim() }
        if (token.isNullOrEmpty()) return Result.Error("no token")
        val port = if (uri.port == -1) "" else ":${uri.port}"
        return Result.Success("https://${uri.host}$port", token)
    }
}
