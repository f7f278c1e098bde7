/*
 * Pure unit tests of the update rules. ApkVerificationPolicy compares a downloaded APK's metadata
 * with the manifest and the installed app, and UpdateEvaluator turns a manifest into an
 * UpdateState. ApkDownloadUrlPolicy filters download URLs, and UpdaterPermissionFlow chooses the
 * next step around the install permission. Most cases change one field of a valid baseline, so
 * each exercises a single outcome.
 */
package ru.ixdario.android.update

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.ixdario.android.update.ApkVerificationResult.Reason
import ru.ixdario.android.update.UpdaterPermissionDecision.ContinueInstall
import ru.ixdario.android.update.UpdaterPermissionDecision.NothingToContinue
import ru.ixdario.android.update.UpdaterPermissionDecision.OpenSettings
import ru.ixdario.android.update.UpdaterPermissionDecision.StalePermissionRetry

/** Правила обновления: проверка APK, оценка манифеста, доверенный источник, разрешение на установку. */
class UpdatePoliciesTest {
    private val manifest = AppVersionManifest(
        packageName = "ru.ixdario.android", latestVersionName = "26.9.0", latestVersionCode = 110,
        apkSha256 = "AB12", sizeBytes = 2000,
    )
    /**
     * The baseline passes. Digests match regardless of case, as in AB12 against ab12 and CE27
     * against ce27. Version 110 and name 26.9.0 match the manifest, the size is 2000 on both
     * sides, and 110 is newer than the installed 109.
     */
    private val apk = ApkVerificationPolicy.DownloadedApk("ab12", "ru.ixdario.android", 110, "26.9.0", 2000, "CE27")
    private val ctx = ApkVerificationPolicy.Context(manifest, "ru.ixdario.android", "ce27", 109)

    @Test
    fun verificationRefusesEachMismatch() {
        // A package mismatch on either side, another version code or name, an installed version
        // not below 110, a size one byte short, a different digest and an empty signing digest
        // each yield their own reason.
        listOf(
            Triple(apk.copy(packageName = "com.other"), ctx, Reason.PACKAGE_MISMATCH),
            Triple(apk, ctx.copy(manifest = manifest.copy(packageName = "com.other")), Reason.PACKAGE_MISMATCH),
            Triple(apk.copy(versionCode = 111), ctx, Reason.VERSION_MISMATCH),
            Triple(apk.copy(versionName = "26.9.1"), ctx, Reason.VERSION_MISMATCH),
            Triple(apk, ctx.copy(currentVersionCode = 110), Reason.VERSION_NOT_NEWER),
            Triple(apk.copy(sizeBytes = 1999), ctx, Reason.SIZE_MISMATCH),
            Triple(apk.copy(sha256Hex = "ab13"), ctx, Reason.SHA_MISMATCH),
            Triple(apk.copy(signingCertSha256Hex = ""), ctx, Reason.SIGNING_MISMATCH),
        ).forEach { (a, c, reason) ->
            assertEquals("$a $c", ApkVerificationResult.Invalid(reason), ApkVerificationPolicy.verify(a, c))
        }
        // Valid carries the verified version code.
        assertEquals(ApkVerificationResult.Valid(110), ApkVerificationPolicy.verify(apk, ctx))
    }

    @Test
    fun evaluatorStates() {
        val m = manifest.copy(apkUrl = "https://updates.example/t.apk")
        val eval = { it: AppVersionManifest -> UpdateEvaluator.evaluate(109, "ru.ixdario.android", it) }
        // Up to date when the version is not above 109 or no APK URL is given. Mandatory when
        // flagged or when the minimum supported version exceeds the installed 109, while a minimum
        // of exactly 109 keeps it optional. A different package yields Error.
        assertEquals(UpdateState.UpToDate, eval(m.copy(latestVersionCode = 109)))
        assertEquals(UpdateState.UpToDate, eval(m.copy(apkUrl = null)))
        assertEquals(UpdateState.UpdateAvailable(m), eval(m))
        assertEquals(UpdateState.Mandatory(m.copy(mandatory = true)), eval(m.copy(mandatory = true)))
        assertEquals(UpdateState.Mandatory(m.copy(minSupportedVersionCode = 110)), eval(m.copy(minSupportedVersionCode = 110)))
        assertEquals(UpdateState.UpdateAvailable(m.copy(minSupportedVersionCode = 109)), eval(m.copy(minSupportedVersionCode = 109)))
        assertTrue(eval(m.copy(packageName = "com.other")) is UpdateState.Error)
    }

    @Test
    fun downloadUrlOnlyHttpsOnTrustedHost() {
        // Only https on the trusted host or a subdomain passes. Lookalike hosts, a host hidden
        // after userinfo, an empty host, http, and non-URL or empty strings are refused.
        listOf("https://updates.example/t.apk", "https://cdn.updates.example/t.apk").forEach {
            assertTrue(it, ApkDownloadUrlPolicy.isAllowed(it))
        }
        listOf(
            "http://updates.example/t.apk", "https://updates.example.evil.test/t.apk", "https://evilupdates.example/t.apk",
            "https://updates.example@evil.test/t.apk", "https:///t.apk", "не адрес", "",
        ).forEach { assertFalse(it, ApkDownloadUrlPolicy.isAllowed(it)) }
    }

    @Test
    fun permissionDecisions() {
        // Pairs are (can install, APK present). On resume, a present APK without permission gives
        // StalePermissionRetry, and a missing APK means nothing to continue. On an explicit
        // action, missing permission always opens settings.
        val resume = listOf(true to true, true to false, false to true, false to false)
            .map { (can, apk) -> UpdaterPermissionFlow.onResumeDecision(can, apk) }
        assertEquals(listOf(ContinueInstall, NothingToContinue, StalePermissionRetry, NothingToContinue), resume)
        val action = listOf(true to true, true to false, false to true, false to false)
            .map { (can, apk) -> UpdaterPermissionFlow.actionDecision(can, apk) }
        assertEquals(listOf(ContinueInstall, NothingToContinue, OpenSettings, OpenSettings), action)
    }
}
