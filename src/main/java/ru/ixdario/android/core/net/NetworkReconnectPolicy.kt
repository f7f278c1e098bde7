/*
 * Returns true only when the network is online now and either has just come online or has changed
 * type; with no previous state the answer is false.
 */
package ru.ixdario.android.core.net

object NetworkReconnectPolicy {
    data class State(val online: Boolean, val type: String?)

    fun shouldReregister(was: State?, now: State): Boolean {
        if (was == null || !now.online) return false
        val becameOnline = now.online && !was.online
        val typeChanged = now.type != was.type
        return becameOnline || typeChanged
    }
}
