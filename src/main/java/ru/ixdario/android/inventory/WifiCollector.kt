/*
 * Builds a WifiInfo in which SSID and BSSID are fixed NOT_SUPPORTED results and only the MAC
 * address is actually read. collect looks up WifiManager and passes it to collectMac. collectMac
 * sorts the reported address into a single status. Any Exception raised while reading becomes a
 * status instead of propagating.
 */
package ru.ixdario.android.inventory

import android.content.Context
import android.net.wifi.WifiManager

/**
 * Wi-Fi inventory.
 *
 * SSID and BSSID are not collected because ACCESS_FINE_LOCATION is not held;
 * they are reported as NOT_SUPPORTED. Only the Wi-Fi MAC is read, and the
 * 02:00:00:00:00:00 value is reported as a placeholder.
 */
object WifiCollector {

    fun collect(context: Context): WifiInfo {
        val appContext = context.applicationContext
        val wifiManager =
            appContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        return WifiInfo(
            ssid = IdentifierResult(
                status = IdentifierStatus.NOT_SUPPORTED,
                source = "ACCESS_FINE_LOCATION removed"
            ),
            bssid = IdentifierResult(
                status = IdentifierStatus.NOT_SUPPORTED,
                source = "ACCESS_FINE_LOCATION removed"
            ),
            wifiMac = collectMac(wifiManager)
        )
    }

    /**
     * WifiManager.connectionInfo is deprecated, and the suppression silences that warning.
     */
    @Suppress("DEPRECATION")
    private fun collectMac(wifiManager: WifiManager): IdentifierResult {
        return try {
            // A null connectionInfo makes mac null, and the next check reports that as
            // NOT_PRESENT, the same as a blank string.
            val mac = wifiManager.connectionInfo?.macAddress
            if (mac.isNullOrBlank()) {
                IdentifierResult(
                    status = IdentifierStatus.NOT_PRESENT,
                    source = "WifiInfo.macAddress"
                )
            } else if (mac == "02:00:00:00:00:00") {
                // Unlike NOT_PRESENT, the placeholder keeps the returned value in the result.
                IdentifierResult(
                    value = mac,
                    status = IdentifierStatus.PLACEHOLDER,
                    source = "WifiInfo.macAddress"
                )
            } else {
                IdentifierResult(
                    value = mac,
                    status = IdentifierStatus.AVAILABLE,
                    source = "WifiInfo.macAddress"
                )
            }
        } catch (error: SecurityException) {
            // Both failure branches use the generic source label "wifi mac" instead of the API
            // name used on success. A SecurityException maps to PLATFORM_RESTRICTED and anything
            // else to ERROR.
            IdentifierResult(
                status = IdentifierStatus.PLATFORM_RESTRICTED,
                source = "wifi mac"
            )
        } catch (error: Exception) {
            IdentifierResult(
                status = IdentifierStatus.ERROR,
                source = "wifi mac"
            )
        }
    }
}
