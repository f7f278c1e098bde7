/*
 * Tracks whether the device's default network has internet capability and which transport it uses,
 * and publishes both as StateFlows. start() computes the state once and then registers a
 * default-network callback. Each availability, loss or capability event from that callback
 * recomputes both values from scratch through updateState(), instead of using the network passed
 * to the event. stop() unregisters the callback. Nothing outside this class writes the flows.
 */
package ru.ixdario.android.core.net

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class NetworkMonitor(context: Context) {
    private val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    private val _isOnline = MutableStateFlow(false)
    val isOnline: StateFlow<Boolean> = _isOnline

    private val _networkType = MutableStateFlow("none")
    val networkType: StateFlow<String> = _networkType

    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            updateState()
        }
        override fun onLost(network: Network) {
            updateState()
        }
        override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
            updateState()
        }
    }

    fun start() {
        // Seeds the flows before any callback fires, so observers see the current network and not
        // the initial false and "none".
        updateState() // Set initial state
        connectivityManager.registerDefaultNetworkCallback(callback)
    }

    fun stop() {
        try {
            // unregisterNetworkCallback throws IllegalArgumentException for a callback that is not
            // registered, such as on stop() without start() or on a second stop(), and that is
            // swallowed here.
            connectivityManager.unregisterNetworkCallback(callback)
        } catch (e: Exception) {
            // Ignore failures
        }
    }

    private fun updateState() {
        val network = connectivityManager.activeNetwork
        if (network == null) {
            _isOnline.value = false
            _networkType.value = "none"
        } else {
            // Capabilities can be null if the network disappears between these calls, which gives
            // isOnline false and type "none".
            val caps = connectivityManager.getNetworkCapabilities(network)
            val hasNet = caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
            _isOnline.value = hasNet
            
            // VPN is tested first, so a VPN over Wi-Fi reports "vpn"; a network with none of these
            // transports reports "other".
            _networkType.value = when {
                caps == null -> "none"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "vpn"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
                else -> "other"
            }
        }
    }
}
