/*
 * Names the connection states, from offline through registration and calls to error.
 */
package ru.ixdario.android.core.model

enum class ConnectionState {
    OFFLINE,
    CONNECTING,
    REGISTERING,
    REGISTERED,
    CALL_RINGING,
    CALL_ACTIVE,
    RECONNECTING,
    ERROR
}
