/*
 * Builds a NetworkInfo snapshot of the current default network. collect reads transport and
 * capability flags from ConnectivityManager for the active network, scans every network interface
 * for local addresses, and asks for the private DNS mode from the link properties. No state is
 * kept between calls, so each call queries the system again.
 */
package ru.ixdario.android.inventory

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.net.Inet6Address
import java.net.InetAddress
import java.net.NetworkInterface

/**
 * Собирает общую информацию о сети.
 */
object NetworkInfoCollector {

    fun collect(context: Context): NetworkInfo {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val active = cm.activeNetwork
        val caps = active?.let { cm.getNetworkCapabilities(it) }

        // Transports are tested in this order, so a network that reports both Wi-Fi and VPN
        // transports is labelled "WIFI", not "VPN". A missing active network or missing
        // capabilities gives "NONE".
        val networkType = when {
            caps == null -> "NONE"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "WIFI"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "CELLULAR"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ETHERNET"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "VPN"
            else -> "OTHER"
        }

        val capabilities = mutableListOf<String>()
        caps?.let {
            if (it.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) capabilities += "INTERNET"
            if (it.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) capabilities += "VALIDATED"
            if (it.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)) capabilities += "NOT_METERED"
        }

        val (ipv4, ipv6) = localAddresses()

        // When there are no capabilities, metered stays null, meaning not known, while vpnActive
        // and validated fall back to false. Otherwise metered is the negation of NOT_METERED.
        return NetworkInfo(
            transport = networkType,
            localIpv4 = ipv4,
            localIpv6 = ipv6,
            metered = caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)?.not(),
            capabilities = capabilities,
            vpnActive = caps?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true,
            validated = caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true,
            ipv4Available = ipv4 != null,
            ipv6Available = ipv6 != null,
            privateDnsMode = privateDnsMode(context),
        )
    }

    private fun privateDnsMode(context: Context): String? {
        return try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE)
                as android.net.ConnectivityManager
            // A missing active network or missing link properties returns null, which is kept
            // apart from the "unknown" result below.
            val link = cm.activeNetwork?.let { cm.getLinkProperties(it) } ?: return null
            val host = link.privateDnsServerName
            // A null server name maps to "unknown" and an empty one maps to "off", so only a
            // non-empty hostname counts as "on".
            when {
                host == null -> "unknown"
                host.isEmpty() -> "off"
                else -> "on"
            }
        } catch (_: Exception) {
            // Any exception gives null, the same result as having no active network.
            null
        }
    }

    /**
     * Walks interfaces in enumeration order and skips those that are down or loopback, as well as
     * loopback addresses. For each family it keeps the first host string it finds, and either
     * value is null if no address of that family turns up.
     */
    private fun localAddresses(): Pair<String?, String?> {
        var v4: String? = null
        var v6: String? = null
        try {
            val interfaces = NetworkInterface.getNetworkInterfaces() ?: return null to null
            for (intf in interfaces) {
                if (!intf.isUp || intf.isLoopback) continue
                for (addr in intf.inetAddresses.toList()) {
                    if (addr.isLoopbackAddress) continue
                    val host = addr.hostAddress ?: continue
                    if (isIpv6(addr)) {
                        // Only the first address of each family is kept. For example, if two
                        // interfaces each carry an IPv6 address, only the address from the
                        // interface enumerated first is returned.
                        if (v6 == null) v6 = host
                    } else {
                        if (v4 == null) v4 = host
                    }
                }
            }
        } catch (_: Exception) {
            // Возвращаем то, что успели найти до ошибки.
        }
        return v4 to v6
    }

    private fun isIpv6(addr: InetAddress): Boolean = addr is Inet6Address
}
