/*
 * Streams an APK from a URL into a file on the IO dispatcher, reporting whole percentages as bytes
 * arrive. It returns whether the byte count matches the announced length. Any exception is logged
 * and ends as false.
 */
package ru.ixdario.android.update

import android.util.Log
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/** Скачивает APK в файл, сообщая прогресс в процентах (когда известен размер). */
class UpdateDownloader(
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build(),
) {
    /** true — файл скачан целиком; false — ошибка (файл может остаться неполным). */
    suspend fun download(url: String, dest: File, onProgress: (Int) -> Unit): Boolean = withContext(Dispatchers.IO) {
        runCatching {
            // The final URL after redirects is checked by ApkDownloadUrlPolicy. A failed status, a
            // rejected URL or a missing body returns false before dest is opened.
            client.newCall(Request.Builder().url(url).get().build()).execute().use { resp ->
                // После редиректов источник должен оставаться доверенным.
                if (!resp.isSuccessful || !ApkDownloadUrlPolicy.isAllowed(resp.request.url.toString())) return@use false
                val body = resp.body ?: return@use false
                // contentLength is -1 when the server sends no length, and then no progress is
                // reported.
                val total = body.contentLength()
                var done = 0L
                // Starting at -1 makes the first chunk always report, after which a report is made
                // only when the value changes. For example, 1 MiB of 10 MiB reports 10.
                var lastPercent = -1
                body.byteStream().use { input ->
                    dest.outputStream().use { out ->
                        val buf = ByteArray(64 * 1024)
                        while (true) {
                            val n = input.read(buf)
                            if (n < 0) break
                            out.write(buf, 0, n)
                            done += n
                            if (total > 0) {
                                val percent = (done * 100 / total).toInt()
                                if (percent != lastPercent) {
                                    lastPercent = percent
                                    onProgress(percent)
                                }
                            }
                        }
                    }
                }
                // Without a known length, any complete read counts as success. Otherwise the
                // counts must match, so a stream that ends early gives false.
                total <= 0 || done == total
            }
        }.onFailure { Log.w("UpdateDownloader", "download failed", it) }.getOrDefault(false)
    }
}
