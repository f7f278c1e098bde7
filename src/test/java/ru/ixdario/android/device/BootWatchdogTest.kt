/*
 * Checks that the boot receiver starts the SIP service and arms a watchdog alarm, but only once an
 * endpoint has been saved. The watchdog alarm is an elapsed-realtime wakeup set 2 minutes ahead.
 * When it fires, it starts the service again if ActivityManager does not list it as running.
 * Either way it re-arms itself. `Host.runServices` turns queued start requests into running
 * services.
 */
package ru.ixdario.android.device

import android.app.ActivityManager
import android.app.AlarmManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.ixdario.android.TestSupport
import ru.ixdario.android.TestSupport.app
import ru.ixdario.android.core.model.ConnectionState
import ru.ixdario.android.core.SipForegroundService
import ru.ixdario.android.core.storage.SipConfigStore
import ru.ixdario.android.core.storage.SipEndpointConfig
import ru.ixdario.stubs.host.Host
import java.time.Duration

/** Запуск после загрузки и сторожевой будильник SIP-службы. */
@RunWith(RobolectricTestRunner::class)
class BootWatchdogTest {
    /**
     * A getter, so every access fetches a fresh shadow of the current AlarmManager.
     */
    private val alarms get() = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)

    /**
     * Saves a minimal endpoint configuration. After this, the boot path treats the app as
     * provisioned.
     */
    private fun provision() = SipConfigStore.saveEndpoint(app, SipEndpointConfig("2201", "sip.voip-service.example", "udp", 1))

    /**
     * Exactly one alarm must be scheduled. Its trigger time must equal now plus 120000 ms. This
     * exact match works because the Robolectric clock only advances when the test idles the
     * looper.
     */
    private fun assertArmed() {
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type)
        assertEquals(SystemClock.elapsedRealtime() + 120_000, alarm.triggerAtTime)
    }

    @Test
    fun bootStartsServiceAndArmsWatchdogOnlyWhenProvisioned() {
        // Before provisioning, a boot must neither start the service nor arm the watchdog.
        Host.broadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        assertNull(shadowOf(app).peekNextStartedService())
        assertTrue(alarms.scheduledAlarms.isEmpty())
        provision()
        Host.broadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        assertArmed()
        // The boot only queues the start. Running the queued services is what makes the service
        // count as running.
        Host.runServices()
        assertTrue(Host.isRunning(SipForegroundService::class.java))
    }

    @Test
    fun watchdogRestartsMissingServiceThatThenTakesCallsAndReArms() {
        TestSupport.enroll()
        TestSupport.waitFor("регистрация") { app.stateMachine.current() == ConnectionState.REGISTERED }
        // Advances the clock by two minutes, fires the single scheduled alarm, then idles so its
        // receiver runs. The check runs after the clock has moved, so a passing `assertArmed`
        // shows a new alarm was set.
        val fire = {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2))
            alarms.fireAlarm(alarms.scheduledAlarms.single())
            shadowOf(Looper.getMainLooper()).idle()
            assertArmed()
        }
        // Система убила службу (без отмены сторожа), затем сторож поднимает её снова.
        app.stopService(Intent(app, SipForegroundService::class.java))
        // Cleared so that `peekNextStartedService` afterwards sees only a start request made by
        // the watchdog.
        shadowOf(app).clearStartedServices()
        Host.runServices()
        fire()
        assertEquals(SipForegroundService::class.java.name, shadowOf(app).peekNextStartedService().component?.className)
        Host.runServices()
        TestSupport.waitFor("регистрация после перезапуска") { app.stateMachine.current() == ConnectionState.REGISTERED }
        // The restarted service must register and then deliver an incoming call to the app.
        assertEquals("ok", TestSupport.remote("incoming 5552403"))
        TestSupport.waitFor("входящий в приложении") { app.activeCallNumber.value == "5552403" }
        TestSupport.remote("hangup")
        // Makes ActivityManager report the service as running. With that, the next firing must
        // only re-arm and start nothing.
        val running = ActivityManager.RunningServiceInfo().apply { service = ComponentName(app, SipForegroundService::class.java) }
        shadowOf(app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).setServices(listOf(running))
        fire()
        assertNull(shadowOf(app).peekNextStartedService())
    }
}
