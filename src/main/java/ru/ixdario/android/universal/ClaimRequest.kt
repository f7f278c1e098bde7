package ru.ixdario.android.universal

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Тело запроса claim: код установки и сведения об устройстве. */
@Serializable
data class ClaimRequest(
    @SerialName("install_token") val installToken: String,
    @SerialName("device_id") val deviceId: String,
    @SerialName("stable_device_id") val stableDeviceId: String? = null,
    @SerialName("app_version") val appVersion: String,
    @SerialName("version_name") val versionName: String,
    @SerialName("platform") val platform: String,
    @SerialName("manufacturer") val manufacturer: String? = null,
    @SerialName("brand") val brand: String? = null,
    @SerialName("model") val model: String? = null,
    @SerialName("device") val device: String? = null,
    @SerialName("product") val product: String? = null,
    @SerialName("android_release") val androidRelease: String? = null,
    @SerialName("sdk_int") val sdkInt: Int? = null,
    @SerialName("version_code") val versionCode: Long,
    @SerialName("flavor") val flavor: String,
)
