/*
 * Collects network states and re-registers the SIP account when the reconnect policy judges the
 * change from the previous state worth it.
 */
package ru.ixdario.android

import android.util.Log
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.flow.FlowCollector
import ru.ixdario.android.core.net.NetworkReconnectPolicy
import ru.ixdario.android.core.storage.SipConfigStore

internal class NetworkReconnectCollector(
    private val was: AtomicReference<NetworkReconnectPolicy.State?>,
    private val app: TelefoniaApp,
) : FlowCollector<NetworkReconnectPolicy.State> {

    override suspend fun emit(value: NetworkReconnectPolicy.State) {
        val should = NetworkReconnectPolicy.shouldReregister(was.get(), value)
        // The new state is stored before any early return, so every emitted state becomes the
        // baseline for the next comparison, even when no re-register follows.
        was.set(value)
        if (!should) return
        // Re-registration is skipped when the app is not provisioned or no endpoint config can be
        // loaded.
        if (!SipConfigStore.isProvisioned(app)) return
        val cfg = SipConfigStore.loadEndpoint(app) ?: return
        Log.i(
            "TelefoniaApp",
            "network change (online=" + value.online + " type=" + value.type + ") -> re-register",
        )
        app.sipRuntime.register(app, cfg)
    }
}
