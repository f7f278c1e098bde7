/*
 * Serializable record of one app package's version, install and update times, and signing digest;
 * SDK levels and build labels default to zero or empty.
 */
package ru.ixdario.android.inventory

import kotlinx.serialization.Serializable

/**
 * The kotlinx.serialization plugin generates the serializer from these properties, so renaming one
 * changes its encoded field name.
 */
@Serializable
data class AppInfo(
    val packageName: String,
    val versionName: String,
    val versionCode: Long,
    /** installer package */
    val installerPackage: String?,
    val firstInstallTime: Long?,
    val lastUpdateTime: Long?,
    /** SHA-256 сертификата подписи */
    val signingSha256: String?,
    val targetSdk: Int = 0,
    val minSdk: Int = 0,
    /** Flavor сборки */
    val buildFlavor: String = "",
    /** Build type */
    val buildType: String = "",
)
