/*
 * Contract for reporting whether a device is registered, returning a DeviceStatusResult.
 */
package ru.ixdario.android.heartbeat

interface DeviceStatusApi {
    suspend fun report(deviceId: String, registered: Boolean): DeviceStatusResult
}
