// Заглушка платформенной службы Telecom (её нет под Robolectric: "Telecom service is not present"):
// транзакционный TelecomManager.addCall для зарегистрированного PhoneAccount (иначе SecurityException,
// как у платформы) отдаёт CallControl, серверная сторона которого подтверждает
// каждый запрос и сообщает точки вывода звука (динамик телефона, громкая связь, а также проводная
// гарнитура и Bluetooth, если они есть у AudioManager), так что работает настоящий CallsManager из core-telecom.
package ru.ixdario.stubs.telecom;

import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.OutcomeReceiver;
import android.os.ParcelUuid;
import android.os.ResultReceiver;
import android.telecom.CallAttributes;
import android.telecom.CallControl;
import android.telecom.CallControlCallback;
import android.telecom.CallEndpoint;
import android.telecom.CallEventCallback;
import android.telecom.CallException;
import android.telecom.DisconnectCause;
import android.telecom.TelecomManager;
import androidx.test.core.app.ApplicationProvider;
import com.android.internal.telecom.ICallControl;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executor;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelecomManager;

/** TelecomManager с addCall; прочее — как у стандартной тени Robolectric. */
@Implements(TelecomManager.class)
public class ShadowTelecomCalls extends ShadowTelecomManager {
    private static final int SUCCESS = 0;

    /**
     * The handshakes callback is never invoked, so system-initiated requests such as answering or
     * disconnecting never reach the app, unlike the platform.
     */
    @Implementation(minSdk = 34)
    protected void addCall(CallAttributes attributes, Executor executor,
            OutcomeReceiver<CallControl, CallException> pendingControl,
            CallControlCallback handshakes, CallEventCallback events) {
        if (getPhoneAccount(attributes.getPhoneAccountHandle()) == null) {
            throw new SecurityException("This PhoneAccountHandle is not registered for this user!");
        }
        // Endpoints are read once per call, so audio devices added or removed later are never
        // reported, whereas the platform sends onAvailableCallEndpointsChanged when they change.
        List<CallEndpoint> endpoints = availableEndpoints();
        CallControl control = new CallControl(UUID.randomUUID().toString(), new Server(events));
        executor.execute(() -> {
            pendingControl.onResult(control);
            events.onAvailableCallEndpointsChanged(endpoints);
            events.onCallEndpointChanged(endpoints.get(endpoints.size() > 2 ? 2 : 0));
        });
    }

    /** Точки вывода звука по устройствам AudioManager. */
    static List<CallEndpoint> availableEndpoints() {
        List<CallEndpoint> list = new ArrayList<>();
        list.add(endpoint("Телефон", CallEndpoint.TYPE_EARPIECE));
        list.add(endpoint("Динамик", CallEndpoint.TYPE_SPEAKER));
        AudioManager audio = ApplicationProvider.getApplicationContext().getSystemService(AudioManager.class);
        for (AudioDeviceInfo device : audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            int type = device.getType();
            if (type == AudioDeviceInfo.TYPE_WIRED_HEADSET || type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES) {
                list.add(endpoint("Гарнитура", CallEndpoint.TYPE_WIRED_HEADSET));
            } else if (type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) {
                list.add(endpoint("Bluetooth", CallEndpoint.TYPE_BLUETOOTH));
            }
        }
        return list;
    }

    private static CallEndpoint endpoint(String name, int type) {
        return new CallEndpoint(name, type, new ParcelUuid(UUID.nameUUIDFromBytes(name.getBytes())));
    }

    /** Серверная сторона звонка: каждая транзакция успешна, смена точки и микрофона сообщается обратно. */
    static final class Server extends ICallControl.Stub {
        private final CallEventCallback events;

        Server(CallEventCallback events) {
            this.events = events;
        }

        /**
         * Every transaction succeeds at once, unlike the platform, which can reject one with a
         * CallException.
         */
        @Override public void setActive(String id, ResultReceiver r) { r.send(SUCCESS, null); }
        @Override public void answer(int videoState, String id, ResultReceiver r) { r.send(SUCCESS, null); }
        @Override public void setInactive(String id, ResultReceiver r) { r.send(SUCCESS, null); }
        @Override public void disconnect(String id, DisconnectCause cause, ResultReceiver r) { r.send(SUCCESS, null); }
        @Override public void startCallStreaming(String id, ResultReceiver r) { r.send(SUCCESS, null); }
        @Override public void requestVideoState(int videoState, String id, ResultReceiver r) { r.send(SUCCESS, null); }
        @Override public void sendEvent(String id, String event, android.os.Bundle extras) { }

        @Override
        public void requestCallEndpointChange(CallEndpoint endpoint, ResultReceiver r) {
            r.send(SUCCESS, null);
            events.onCallEndpointChanged(endpoint);
        }

        @Override
        public void setMuteState(boolean muted, ResultReceiver r) {
            r.send(SUCCESS, null);
            events.onMuteStateChanged(muted);
        }
    }
}
