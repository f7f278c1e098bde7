/*
 * Gathers facts about a downloaded APK on the IO dispatcher and passes them to
 * ApkVerificationPolicy, which decides the result. The package manager reads the archive twice,
 * once for the package name and versions and once for the signers. The file is hashed block by
 * block instead of being read into memory whole.
 */
package ru.ixdario.android.update

import android.content.Context
import android.content.pm.PackageManager
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Читает из скачанного APK sha256, пакет, версию и сертификат подписи и проверяет их
 * [ApkVerificationPolicy] против манифеста и [AppUpdateManager.EXPECTED_SIGNING_CERT].
 */
object ApkVerifier {

    suspend fun verify(
        context: Context,
        apkFile: File,
        manifest: AppVersionManifest,
        currentVersionCode: Int,
        currentPackageName: String,
    ): ApkVerificationResult = withContext(Dispatchers.IO) {
        val pm = context.packageManager
        // If the package manager cannot parse the archive, the result is PACKAGE_MISMATCH and
        // nothing else is read.
        val info = runCatching { pm.getPackageArchiveInfo(apkFile.path, 0) }.getOrNull()
            ?: return@withContext ApkVerificationResult.Invalid(ApkVerificationResult.Reason.PACKAGE_MISMATCH)
        // Сертификат даёт только проверенная платформой подпись; нет подписи или подписантов
        // больше одного — сертификат пуст и проверка подписи не проходит.
        val signer = runCatching { pm.getPackageArchiveInfo(apkFile.path, PackageManager.GET_SIGNING_CERTIFICATES) }
            .getOrNull()?.signingInfo?.apkContentsSigners?.singleOrNull()
        // A missing package name or version name becomes an empty string, and a missing signer
        // gives an empty certificate hash. The long version code is cut to Int with toInt to match
        // currentVersionCode.
        val apk = ApkVerificationPolicy.DownloadedApk(
            sha256Hex = hex(MessageDigest.getInstance("SHA-256").apply { apkFile.forEachBlock { b, n -> update(b, 0, n) } }.digest()),
            packageName = info.packageName.orEmpty(),
            versionCode = info.longVersionCode.toInt(),
            versionName = info.versionName.orEmpty(),
            sizeBytes = apkFile.length(),
            signingCertSha256Hex = signer?.let { hex(MessageDigest.getInstance("SHA-256").digest(it.toByteArray())) }.orEmpty(),
        )
        ApkVerificationPolicy.verify(
            apk,
            ApkVerificationPolicy.Context(
                manifest = manifest,
                expectedPackageName = currentPackageName,
                expectedSigningCertSha256Hex = AppUpdateManager.EXPECTED_SIGNING_CERT,
                currentVersionCode = currentVersionCode,
            ),
        )
    }

    /**
     * Lowercase hex with two digits per byte, so bytes 0x0A 0xFF give "0aff".
     */
    private fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }
}
