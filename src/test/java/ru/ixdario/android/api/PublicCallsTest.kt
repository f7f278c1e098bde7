/*
 * Tests public pieces directly with hand-made fakes. ProvisioningManager gets a ProvisioningApi
 * backed by a lambda, and RevokeMonitor gets a counting DeviceStatusApi. The androidx telecom
 * extension interfaces are called through a Binder that makes asInterface return a Proxy. The
 * Binder tests log every stub and callback call into one list and compare the exact order.
 */
package ru.ixdario.android.api

import android.os.Binder
import android.os.IBinder
import android.os.Parcel
import androidx.core.telecom.extensions.IActionsResultCallback
import androidx.core.telecom.extensions.ILocalSilenceActions
import androidx.core.telecom.extensions.ILocalSilenceStateListener
import androidx.core.telecom.extensions.IMeetingSummaryStateListener
import androidx.core.telecom.extensions.IParticipantActions
import androidx.core.telecom.extensions.IParticipantStateListener
import androidx.core.telecom.extensions.ParticipantParcelable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.ixdario.android.TestSupport
import ru.ixdario.android.core.storage.SecretStore
import ru.ixdario.android.heartbeat.DeviceStatusApi
import ru.ixdario.android.heartbeat.DeviceStatusResult
import ru.ixdario.android.heartbeat.RevokeMonitor
import ru.ixdario.android.provisioning.ProvisioningException
import ru.ixdario.android.provisioning.ProvisionResponse
import ru.ixdario.android.provisioning.ProvisionResult
import ru.ixdario.android.provisioning.ProvisioningApi
import ru.ixdario.android.provisioning.ProvisioningManager
import java.io.IOException
import java.util.concurrent.atomic.AtomicInteger

/** Открытые вызовы без вызывающего в приложении — с API вызывающей стороны. */
@RunWith(RobolectricTestRunner::class)
class PublicCallsTest {

    @Test
    fun provisionStoresPasswordAndMapsFailures() = runBlocking {
        // "s3cret" is the value the next assertion expects SecretStore to return as the SIP
        // password after provisioning.
        val response = ProvisionResponse("dev-1", "m-1", "1001", "s3cret", "sip.example", "tls", configVersion = 2)
        val ok = ProvisioningManager(TestSupport.app, api { response }).provision("t")
        assertEquals(ProvisionResult.Success(response), ok)
        assertEquals("s3cret", String(SecretStore.loadSipPassword(TestSupport.app)))

        // A ProvisioningException and a plain IOException both become Failure carrying the
        // exception message unchanged, such as "timeout".
        assertEquals(ProvisionResult.Failure("токен отозван"),
            ProvisioningManager(TestSupport.app, api { throw ProvisioningException("токен отозван") }).provision("t"))
        assertEquals(ProvisionResult.Failure("timeout"),
            ProvisioningManager(TestSupport.app, api { throw IOException("timeout") }).provision("t"))
    }

    /**
     * Builds a ProvisioningApi whose provision ignores the token and returns or throws whatever
     * answer does.
     */
    private fun api(answer: () -> ProvisionResponse) = object : ProvisioningApi {
        override suspend fun provision(token: String) = answer()
    }

    @Test
    fun revokeMonitorRevokesOnceAndStopsReporting() = runBlocking {
        val reports = AtomicInteger()
        val revokedCalls = AtomicInteger()
        // report counts its calls and answers revoked from the second call on, so the first report
        // is not revoked and the second is.
        val api = object : DeviceStatusApi {
            override suspend fun report(deviceId: String, registered: Boolean) =
                DeviceStatusResult(revoked = reports.incrementAndGet() >= 2)
        }
        // The lambda counts into revokedCalls, which the test expects to end at exactly 1.
        val monitor = RevokeMonitor(api, "dev-1", { revokedCalls.incrementAndGet() }, CoroutineScope(Dispatchers.IO))
        monitor.start(intervalMillis = 10)
        // Polls revoked every 10 ms and fails with a timeout after 5 seconds.
        withTimeout(5_000) { while (!monitor.revoked.value) kotlinx.coroutines.delay(10) }
        // The pause gives a monitor that is still running time to make extra reports or callbacks,
        // so the two counts below show that reporting stopped at revocation.
        Thread.sleep(100)
        assertEquals(2, reports.get())
        assertEquals(1, revokedCalls.get())
    }

    /** Связка, у которой нет локального интерфейса: asInterface даёт Proxy, транзакции идут в Stub. */
    private fun remote(stub: Binder): IBinder = object : Binder() {
        // Binder.transact on a local object calls onTransact on the same thread, so entries land
        // in calls in call order.
        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int) = stub.transact(code, data, reply, flags)
    }

    /**
     * JUnit creates a new instance for each test, so each test starts with an empty list.
     */
    private val calls = mutableListOf<String>()
    /**
     * Shared result callback. It is passed as a binder, and it records its result after the stub's
     * own entry.
     */
    private val callback = object : IActionsResultCallback.Stub() {
        override fun onSuccess() { calls += "onSuccess" }
        override fun onFailure(code: Int, message: String?) { calls += "onFailure $code $message" }
    }

    @Test
    fun participantBindersReachStubThroughProxy() {
        // kickParticipant answers success, and setHandRaised answers failure code 3 with the
        // message "нет", so both callback paths go through the Proxy.
        val actions = IParticipantActions.Stub.asInterface(remote(object : IParticipantActions.Stub() {
            override fun kickParticipant(participantId: String?, cb: IActionsResultCallback?) { calls += "kick $participantId"; cb?.onSuccess() }
            override fun setHandRaised(isHandRaised: Boolean, cb: IActionsResultCallback?) { calls += "hand $isHandRaised"; cb?.onFailure(3, "нет") }
        }))
        actions.kickParticipant("p7", callback)
        actions.setHandRaised(true, callback)

        val listener = IParticipantStateListener.Stub.asInterface(remote(object : IParticipantStateListener.Stub() {
            override fun finishSync(actions: IParticipantActions?) { calls += "sync ${actions != null}" }
            override fun updateActiveParticipant(participantId: String?) { calls += "active $participantId" }
            override fun updateParticipants(participants: Array<ParticipantParcelable>?) { calls += "participants ${participants?.map { it.id }}" }
            override fun updateRaisedHandsAction(raisedHands: Array<String>?) { calls += "hands ${raisedHands?.toList()}" }
        }))
        // The ParticipantParcelable is written to and read back from a Parcel, and only its id is
        // checked on the far side.
        listener.updateParticipants(arrayOf(ParticipantParcelable().apply { id = "a"; name = "Анна" }))
        listener.updateActiveParticipant("a")
        listener.updateRaisedHandsAction(arrayOf("a", "b"))
        // Passing the actions proxy as an argument checks that a binder arrives non-null, which is
        // logged as "sync true".
        listener.finishSync(actions)

        // Each stub entry comes before its callback entry because the stub records its entry
        // before it calls cb.
        assertEquals(listOf("kick p7", "onSuccess", "hand true", "onFailure 3 нет", "participants [a]", "active a", "hands [a, b]", "sync true"), calls)
    }

    @Test
    fun silenceAndSummaryBindersReachStubThroughProxy() {
        val silence = ILocalSilenceActions.Stub.asInterface(remote(object : ILocalSilenceActions.Stub() {
            override fun setIsLocallySilenced(isSilenced: Boolean, cb: IActionsResultCallback?) { calls += "silenced $isSilenced"; cb?.onSuccess() }
        }))
        // Only the success path is used here, so the callback adds just "onSuccess".
        silence.setIsLocallySilenced(true, callback)
        val silenceListener = ILocalSilenceStateListener.Stub.asInterface(remote(object : ILocalSilenceStateListener.Stub() {
            override fun finishSync(actions: ILocalSilenceActions?) { calls += "sync ${actions != null}" }
            override fun updateIsLocallySilenced(isSilenced: Boolean) { calls += "update $isSilenced" }
        }))
        silenceListener.updateIsLocallySilenced(false)
        // finishSync receives the silence proxy as a binder argument, as in the participant test.
        silenceListener.finishSync(silence)
        // This listener has no binder argument, so its finishSync only records "summary sync".
        val summary = IMeetingSummaryStateListener.Stub.asInterface(remote(object : IMeetingSummaryStateListener.Stub() {
            override fun finishSync() { calls += "summary sync" }
            override fun updateCurrentSpeaker(speaker: String?) { calls += "speaker $speaker" }
            override fun updateParticipantCount(participantCount: Int) { calls += "count $participantCount" }
        }))
        summary.updateCurrentSpeaker("Борис")
        summary.updateParticipantCount(4)
        summary.finishSync()

        assertEquals(listOf("silenced true", "onSuccess", "update false", "sync true", "speaker Борис", "count 4", "summary sync"), calls)
        // asBinder on a Proxy returns the forwarding Binder, not the stub, which shows the calls
        // above went through the Proxy.
        assertTrue(silence.asBinder() !is ILocalSilenceActions)
    }
}
