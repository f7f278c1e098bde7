/*
 * Snapshots manufacturer, model, OS release and SDK level from android.os.Build into a DeviceInfo;
 * missing string fields become empty strings rather than null.
 */
package ru.ixdario.android.device

import android.content.Context
import android.os.Build

/** Краткие сведения об устройстве для claim-запроса. */
data class DeviceInfo(
    val manufacturer: String,
    val brand: String,
    val model: String,
    val device: String,
    val product: String,
    val osVersion: String,
    val sdkInt: Int,
)

/** Собирает [DeviceInfo] из android.os.Build. */
object DeviceInfoCollector {

    /**
     * The context is never read; every value comes from static Build fields, so repeated calls
     * give the same result.
     */
    @Suppress("UNUSED_PARAMETER")
    fun collect(context: Context): DeviceInfo = DeviceInfo(
        manufacturer = Build.MANUFACTURER.orEmpty(),
        brand = Build.BRAND.orEmpty(),
        model = Build.MODEL.orEmpty(),
        device = Build.DEVICE.orEmpty(),
        product = Build.PRODUCT.orEmpty(),
        osVersion = Build.VERSION.RELEASE.orEmpty(),
        sdkInt = Build.VERSION.SDK_INT,
    )
}
