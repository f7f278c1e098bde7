package ru.ixdario.android.inventory

import kotlinx.serialization.Serializable

// Сведения об ОС и сборке устройства; поля build* необязательны и по умолчанию пустые.
@Serializable
data class OsInfo(
    val platform: String,
    val version: String,
    val sdkInt: Int,
    val securityPatch: String,
    val baseOs: String,
    val buildId: String,
    val fingerprint: String,
    val timezone: String,
    val screenWidthPx: Int,
    val screenHeightPx: Int,
    val densityDpi: Int,
    val localeLanguage: String,
    val localeCountry: String,
    val buildDisplay: String = "",
    val buildIncremental: String = "",
    val buildType: String = "",
    val buildTags: String = ""
)
