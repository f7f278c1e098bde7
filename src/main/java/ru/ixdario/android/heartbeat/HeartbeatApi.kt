/*
 * Contract for sending a heartbeat payload and getting a Boolean outcome.
 */
package ru.ixdario.android.heartbeat

interface HeartbeatApi {
    suspend fun send(payload: HeartbeatPayload): Boolean
}
