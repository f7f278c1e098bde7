/*
 * Table test for shouldReregister, which compares the previous and the current network state. It
 * expects true only when the new state is online and either the old one was offline or the network
 * type differs. A missing previous state, going offline, staying offline or an unchanged state
 * gives false.
 */
package ru.ixdario.android.rules

import org.junit.Assert.assertEquals
import org.junit.Test
import ru.ixdario.android.core.net.NetworkReconnectPolicy.State
import ru.ixdario.android.core.net.NetworkReconnectPolicy.shouldReregister

/** Перерегистрация при смене сети: только при появлении связи или смене типа сети. */
class NetworkReconnectPolicyTest {
    @Test
    fun reregistersOnlyWhenOnlineAndSomethingChanged() {
        val wifi = State(true, "WIFI")
        val cases = listOf(
            Triple(null, wifi, false),
            Triple(wifi, State(false, "WIFI"), false),
            Triple(State(false, "CELLULAR"), State(false, null), false),
            Triple(wifi, wifi, false),
            Triple(State(false, "WIFI"), wifi, true),
            Triple(wifi, State(true, "CELLULAR"), true),
            Triple(State(true, null), wifi, true),
        )
        for ((was, now, expected) in cases) assertEquals("$was -> $now", expected, shouldReregister(was, now))
    }
}
