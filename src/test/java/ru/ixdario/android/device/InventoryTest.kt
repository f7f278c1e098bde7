/*
 * Checks inventory upload to the stub backend by counting uploads in the backend's admin dump.
 * Enrollment sends inventory once. A repeat send happens only after device data changes. A send
 * that fails because of a bad credential is scheduled for retry and goes through once the
 * credential is valid again.
 */
package ru.ixdario.android.device

import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild
import ru.ixdario.android.TestSupport
import ru.ixdario.android.TestSupport.app
import ru.ixdario.android.TestSupport.waitFor
import ru.ixdario.android.core.storage.SecretStore
import ru.ixdario.android.universal.ApiEndpointResolver
import ru.ixdario.android.universal.EnrollmentManager
import ru.ixdario.android.universal.EnrollmentResult
import ru.ixdario.stubs.host.Backend

/** Инвентаризация устройства на сервере-заглушке. */
@RunWith(RobolectricTestRunner::class)
class InventoryTest {
    /**
     * Reads `inventory_count` for the device from the backend's admin state. This throws if the
     * device is unknown.
     */
    private fun count(deviceId: String) =
        JSONObject(Backend.admin("show")).getJSONObject("devices").getJSONObject(deviceId).getInt("inventory_count")

    /**
     * Sends with the stored device credential. The result tells whether an upload actually
     * happened.
     */
    private fun send() = runBlocking { app.inventorySender.sendIfNeeded(String(SecretStore.loadDeviceCredential(app))) }

    @Test
    fun sentOnceWithCredentialAgainOnlyWhenChanged() {
        val profile = TestSupport.enroll()
        // Enrollment alone must upload once and set `lastSentAt` to a positive value.
        waitFor("инвентарь на сервере") { count(profile.deviceId) == 1 && app.inventorySender.lastSentAt.value > 0 }
        // Nothing has changed, so no upload happens and the count stays at 1.
        assertFalse(send())
        assertEquals(1, count(profile.deviceId))
        // Changing the reported model changes the inventory, so it is uploaded again and the count
        // becomes 2.
        ShadowBuild.setModel("Другая модель")
        assertTrue(send())
        assertEquals(2, count(profile.deviceId))
    }

    @Test
    fun failedSendIsRetried() {
        val result = runBlocking { EnrollmentManager(app).enroll(ApiEndpointResolver.PRODUCTION_API_BASE, TestSupport.issueCode()) }
        val deviceId = (result as EnrollmentResult.Success).profile.deviceId
        val credential = SecretStore.loadDeviceCredential(app)
        // A wrong credential makes the send fail. The sender must set `pendingRetry` and the
        // backend must count nothing.
        SecretStore.storeDeviceCredential(app, "wrong".toCharArray())
        app.sendInventoryIfNeeded()
        waitFor("повтор назначен") { app.inventorySender.pendingRetry.value }
        assertEquals(0, count(deviceId))
        // Once the real credential is restored, the scheduled retry must succeed within 45
        // seconds, bringing the count to exactly 1.
        SecretStore.storeDeviceCredential(app, credential)
        waitFor("повтор отправлен", 45_000) { count(deviceId) == 1 }
    }
}
