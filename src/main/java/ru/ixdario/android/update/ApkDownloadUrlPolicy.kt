package ru.ixdario.android.update

import java.net.URI

object ApkDownloadUrlPolicy {

    const val TRUSTED_DOWNLOAD_HOST = "updates.example"

    fun isAllowed(apkUrl: String, trustedHost: String = TRUSTED_DOWNLOAD_HOST): Boolean {
        val uri = runCatching { URI(apkUrl) }.getOrNull() ?: return false
        if (uri.scheme != "https") return false
        val host = uri.host ?: return false
        // Accept the trusted host itself or any of its subdomains.
        return host == trustedHost || host.endsWith(".$trustedHost")
    }
}
