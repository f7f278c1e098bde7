/*
 * Checks a downloaded APK's reported metadata against the expected package, the update manifest
 * and the installed version code, returning Invalid for the first check that fails or Valid with
 * the APK's version code. The checks run in a fixed order, so when several would fail only the
 * earliest reason is reported. Manifest fields that are null or blank are skipped, as is a
 * manifest size of zero or less.
 */
package ru.ixdario.android.update

object ApkVerificationPolicy {

    data class DownloadedApk(
        val sha256Hex: String,
        val packageName: String,
        val versionCode: Int,
        val versionName: String,
        val sizeBytes: Long,
        val signingCertSha256Hex: String,
    )

    data class Context(
        val manifest: AppVersionManifest,
        val expectedPackageName: String,
        val expectedSigningCertSha256Hex: String,
        val currentVersionCode: Int,
    )

    fun verify(apk: DownloadedApk, ctx: Context): ApkVerificationResult {
        if (apk.packageName != ctx.expectedPackageName) {
            return ApkVerificationResult.Invalid(ApkVerificationResult.Reason.PACKAGE_MISMATCH)
        }
        val manifestPackage = ctx.manifest.packageName
        /**
         * The manifest's package is only compared when it is set; the APK's own package was
         * already checked unconditionally above.
         */
        if (!manifestPackage.isNullOrBlank() && manifestPackage != ctx.expectedPackageName) {
            return ApkVerificationResult.Invalid(ApkVerificationResult.Reason.PACKAGE_MISMATCH)
        }
        val manifestVc = ctx.manifest.latestVersionCode
        if (manifestVc != null && apk.versionCode != manifestVc) {
            return ApkVerificationResult.Invalid(ApkVerificationResult.Reason.VERSION_MISMATCH)
        }
        val manifestVn = ctx.manifest.latestVersionName
        if (!manifestVn.isNullOrBlank() && apk.versionName != manifestVn) {
            return ApkVerificationResult.Invalid(ApkVerificationResult.Reason.VERSION_MISMATCH)
        }
        /**
         * Equal codes count as not newer: with current 41 and APK 41 the result is
         * VERSION_NOT_NEWER.
         */
        if (apk.versionCode <= ctx.currentVersionCode) {
            return ApkVerificationResult.Invalid(ApkVerificationResult.Reason.VERSION_NOT_NEWER)
        }
        val expectedSize = ctx.manifest.sizeBytes
        if (expectedSize != null && expectedSize > 0 && apk.sizeBytes != expectedSize) {
            return ApkVerificationResult.Invalid(ApkVerificationResult.Reason.SIZE_MISMATCH)
        }
        val expectedSha = ctx.manifest.apkSha256
        /**
         * Hex digests are compared ignoring case, so "AB12" matches "ab12".
         */
        if (!expectedSha.isNullOrBlank() && !expectedSha.equals(apk.sha256Hex, ignoreCase = true)) {
            return ApkVerificationResult.Invalid(ApkVerificationResult.Reason.SHA_MISMATCH)
        }
        if (!apk.signingCertSha256Hex.equals(ctx.expectedSigningCertSha256Hex, ignoreCase = true)) {
            return ApkVerificationResult.Invalid(ApkVerificationResult.Reason.SIGNING_MISMATCH)
        }
        return ApkVerificationResult.Valid(apk.versionCode)
    }
}
