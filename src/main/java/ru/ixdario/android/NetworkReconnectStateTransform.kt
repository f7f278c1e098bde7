package ru.ixdario.android

import ru.ixdario.android.core.net.NetworkReconnectPolicy

// Combines the online flag and the network type into a single reconnect state.
internal class NetworkReconnectStateTransform :
    suspend (Boolean, String?) -> NetworkReconnectPolicy.State {

    override suspend fun invoke(online: Boolean, type: String?): NetworkReconnectPolicy.State =
        NetworkReconnectPolicy.State(online = online, type = type)
}
