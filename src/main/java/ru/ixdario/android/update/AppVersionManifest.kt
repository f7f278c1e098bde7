/*
 * Release manifest decoded via kotlinx.serialization; every field has a default, so absent keys
 * become null or false.
 */
package ru.ixdario.android.update

import kotlinx.serialization.Serializable

@Serializable
data class AppVersionManifest(
    val packageName: String? = null,
    val latestVersionName: String? = null,
    val latestVersionCode: Int? = null,
    val minSupportedVersionCode: Int? = null,
    val mandatory: Boolean = false,
    val apkUrl: String? = null,
    val apkSha256: String? = null,
    val sizeBytes: Long? = null,
    val publishedAt: String? = null,
    val releaseNotes: String? = null,
) {
    /**
     * Needs a positive version code and a non-blank APK URL; version code 0 or a blank URL gives
     * false.
     */
    val hasRelease: Boolean
        get() = latestVersionCode != null && latestVersionCode > 0 && !apkUrl.isNullOrBlank()
}
