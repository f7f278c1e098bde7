/*
 * Drives an in-app self-update through two state flows: one for the result of checking for updates
 * and one for download and install progress. forceCheck fetches a manifest and hands it to
 * UpdateEvaluator. startUpdate checks the APK URL, then either reuses an already verified APK of
 * the same release or downloads a new one into the cache directory, verifies it, and moves to
 * permission-required or ready-to-install. The verified manifest and file are kept in volatile
 * fields and copied into private SharedPreferences, so init can restore them after a restart.
 * onResume and launchInstaller act only on that verified pair, so startUpdate must finish
 * verification before installation can begin.
 */
package ru.ixdario.android.update

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri

import java.io.File

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Orchestrates update check, download, verification, and installer launch.
 */
class AppUpdateManager(
    private val context: Context,
    private val currentVersionCode: Int,
    private val currentPackageName: String,
    private val client: UpdateApiClient
) {
    /**
     * Holds the last check time and the three verified-cache keys, which are always written and
     * removed together.
     */
    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private val _state = MutableStateFlow<UpdateState>(UpdateState.Idle)
    val state: StateFlow<UpdateState> = _state

    private val _downloadState = MutableStateFlow<UpdateDownloadState>(UpdateDownloadState.Idle)
    val downloadState: StateFlow<UpdateDownloadState> = _downloadState

    /**
     * Set only after verification passes or when restored from preferences; isSameRelease,
     * onResume and launchInstaller read these fields.
     */
    @Volatile private var verifiedManifest: AppVersionManifest? = null
    @Volatile private var verifiedApkFile: File? = null

    /**
     * 0L when no check has been stored yet; overwritten at the end of every forceCheck.
     */
    @Volatile private var lastCheckAt: Long = prefs.getLong(KEY_LAST_CHECK, 0L)

    init {
        restoreVerifiedCache()
    }

    private fun restoreVerifiedCache() {
        // Only the file name is stored, so it is resolved against cacheDir. The restored manifest
        // carries just the version code and hash, with no URL.
        val file = prefs.getString(KEY_CACHE_FILE, null) ?: return
        val versionCode = prefs.getInt(KEY_CACHE_VERSION_CODE, 0)
        val sha = prefs.getString(KEY_CACHE_SHA256, null)
        // A missing version code reads as 0, so an incomplete record is ignored without being
        // cleared.
        if (versionCode <= 0) return
        val apk = File(context.cacheDir, file)
        if (apk.exists() && apk.length() > 0) {
            verifiedApkFile = apk
            verifiedManifest = AppVersionManifest(latestVersionCode = versionCode, apkSha256 = sha)
        } else {
            // At init verifiedApkFile is still null, so this only removes the preference keys.
            clearStaleVerified()
        }
    }

    private fun persistVerifiedCache(manifest: AppVersionManifest, apkFile: File) {
        // Without a version code nothing is persisted, so the verified file is then tracked only
        // in memory for this process.
        val version = manifest.latestVersionCode ?: return
        prefs.edit()
            .putInt(KEY_CACHE_VERSION_CODE, version)
            .putString(KEY_CACHE_SHA256, manifest.apkSha256)
            .putString(KEY_CACHE_FILE, apkFile.name)
            .apply()
    }

    suspend fun checkForUpdates() = forceCheck()

    suspend fun forceCheck() {
        // Новая проверка снимает ошибку прошлой загрузки, иначе раздел обновлений остаётся на ней.
        if (_downloadState.value is UpdateDownloadState.Error) _downloadState.value = UpdateDownloadState.Idle
        _state.value = UpdateState.Checking
        // A null manifest becomes the neutral error instead of an evaluator result.
        val manifest = client.fetchManifest()
        _state.value = if (manifest == null) {
            UpdateState.Error(NEUTRAL_ERROR)
        } else {
            UpdateEvaluator.evaluate(currentVersionCode, currentPackageName, manifest)
        }
        // Recorded even when the fetch failed.
        lastCheckAt = System.currentTimeMillis()
        prefs.edit().putLong(KEY_LAST_CHECK, lastCheckAt).apply()
    }

    /**
     * Downloads (unless already verified for this release), verifies, then routes to
     * installer prompt — installer only after successful check.
     */
    suspend fun startUpdate(manifest: AppVersionManifest) {
        val apkUrl = manifest.apkUrl
        if (apkUrl.isNullOrBlank()) {
            _downloadState.value = UpdateDownloadState.Error(NEUTRAL_ERROR)
            return
        }
        // The URL is checked before the cache, so a disallowed URL also blocks reuse of a verified
        // file.
        if (!ApkDownloadUrlPolicy.isAllowed(apkUrl)) {
            _downloadState.value = UpdateDownloadState.Error(NEUTRAL_ERROR)
            return
        }

        val cached = verifiedApkFile
        // Reuse needs the file on disk and a matching release. For example, cached version 42 with
        // hash "AB12" matches a manifest of 42 with "ab12", because the hash comparison ignores
        // case.
        if (cached != null && cached.exists() && isSameRelease(manifest)) {
            proceedAfterVerified(manifest, cached)
            return
        }
        // Any other case deletes the previous verified file first, so at most one verified APK is
        // tracked.
        clearStaleVerified()

        // Version 42 gives cacheDir/update-42.apk. A null version code ends in the error state.
        val dest = newApkFile(manifest) ?: run {
            _downloadState.value = UpdateDownloadState.Error(NEUTRAL_ERROR)
            return
        }
        // A null percent means indeterminate progress until the downloader reports a value.
        _downloadState.value = UpdateDownloadState.Downloading(null)
        val ok = UpdateDownloader().download(apkUrl, dest) { percent ->
            _downloadState.value = UpdateDownloadState.Downloading(percent)
        }
        // An empty file counts as a failure even if the downloader returned true.
        if (!ok || !dest.exists() || dest.length() <= 0L) {
            dest.delete()
            _downloadState.value = UpdateDownloadState.Error(NEUTRAL_ERROR)
            return
        }

        _downloadState.value = UpdateDownloadState.Verifying
        val verification = ApkVerifier.verify(
            context = context,
            apkFile = dest,
            manifest = manifest,
            currentVersionCode = currentVersionCode,
            currentPackageName = currentPackageName
        )
        // Only Invalid rejects the file; any other result is accepted.
        if (verification is ApkVerificationResult.Invalid) {
            dest.delete()
            _downloadState.value = UpdateDownloadState.Error(NEUTRAL_ERROR)
            return
        }

        // Memory is updated and then preferences, so a detour to the permission settings can
        // resume even after a restart.
        verifiedManifest = manifest
        verifiedApkFile = dest
        persistVerifiedCache(manifest, dest)
        proceedAfterVerified(manifest, dest)
    }

    private fun proceedAfterVerified(manifest: AppVersionManifest, apkFile: File) {
        // Without install permission the flow waits here; onResume re-enters this method later.
        if (!UpdateInstaller.canInstall(context)) {
            _downloadState.value = UpdateDownloadState.InstallPermissionRequired
            return
        }
        // With no version code in the manifest, current version 41 is shown as 42.
        _downloadState.value = UpdateDownloadState.ReadyToInstall(
            manifest.latestVersionCode ?: (currentVersionCode + 1)
        )
        verifiedApkFile = apkFile
        verifiedManifest = manifest
    }

    /** User returned from unknown-sources settings. */
    fun resumeAfterPermissionGrant() {
        onResume()
    }

    fun onResume() {
        // hasVerifiedApk below is passed as true because these guards have already established it.
        val manifest = verifiedManifest ?: return
        val apkFile = verifiedApkFile ?: return
        if (!apkFile.exists()) return
        when (
            UpdaterPermissionFlow.onResumeDecision(
                canInstall = UpdateInstaller.canInstall(context),
                hasVerifiedApk = true
            )
        ) {
            UpdaterPermissionDecision.ContinueInstall -> proceedAfterVerified(manifest, apkFile)
            else -> Unit
        }
    }

    fun launchInstaller(): Boolean {
        // Returns false without changing state when there is no file or no content URI; Installing
        // is set only when the installer reports that it started.
        val apkFile = verifiedApkFile ?: return false
        if (!apkFile.exists()) return false
        if (!UpdateInstaller.canInstall(context)) {
            _downloadState.value = UpdateDownloadState.InstallPermissionRequired
            return false
        }
        val uri = UpdateInstaller.contentUri(context, apkFile) ?: return false
        val started = UpdateInstaller.launchInstaller(context, uri)
        if (started) _downloadState.value = UpdateDownloadState.Installing
        return started
    }

    fun unknownSourcesSettingsIntent(): Intent =
        UpdateInstaller.unknownSourcesSettingsIntent(context)

    private fun isSameRelease(manifest: AppVersionManifest): Boolean {
        val v = verifiedManifest ?: return false
        // Two null version codes count as equal. A blank stored hash accepts any incoming hash.
        if (v.latestVersionCode != manifest.latestVersionCode) return false
        return v.apkSha256.isNullOrBlank() || v.apkSha256.equals(manifest.apkSha256, ignoreCase = true)
    }

    private fun clearStaleVerified() {
        // The file is deleted before the references are dropped; the preference removal is written
        // asynchronously by apply.
        verifiedApkFile?.delete()
        verifiedApkFile = null
        verifiedManifest = null
        prefs.edit()
            .remove(KEY_CACHE_VERSION_CODE)
            .remove(KEY_CACHE_SHA256)
            .remove(KEY_CACHE_FILE)
            .apply()
    }

    private fun newApkFile(manifest: AppVersionManifest): File? {
        val v = manifest.latestVersionCode ?: return null
        val dir = context.cacheDir ?: return null
        return File(dir, "update-${v}.apk")
    }

    companion object {
        /**
         * Renaming the preference file or these keys would orphan values already stored on
         * devices.
         */
        private const val PREFS = "telefonia_update"
        private const val KEY_LAST_CHECK = "last_check_at"
        private const val KEY_CACHE_VERSION_CODE = "cache_version_code"
        private const val KEY_CACHE_SHA256 = "cache_sha256"
        private const val KEY_CACHE_FILE = "cache_file"

        /** Expected signing certificate SHA-256. */
        const val EXPECTED_SIGNING_CERT =
            "804fd7692fe2f6df26956c745e17000c0737661bf099d48adbed8e2474bba862"
        /**
         * One message covers every failure path, so the cause is not shown to the user.
         */
        private const val NEUTRAL_ERROR = "Не удалось проверить обновление. Попробуйте позже."
    }
}
