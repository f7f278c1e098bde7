// Часть хоста (устройства), которую Robolectric не делает сам: сеть, которая была бы у устройства
// на этой машине. Robolectric по умолчанию даёт мобильную сеть без NET_CAPABILITY_INTERNET; здесь
// у приложения с первого обращения к ConnectivityManager — сеть по умолчанию через Wi-Fi с интернетом.
package ru.ixdario.stubs.host;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.IConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import static org.robolectric.Shadows.shadowOf;

/** ConnectivityManager с сетью Wi-Fi по умолчанию; прочее — как у стандартной тени Robolectric. */
@Implements(ConnectivityManager.class)
public class ShadowHostNetwork extends ShadowConnectivityManager {
    @RealObject
    private ConnectivityManager real;

    @Implementation
    protected void __constructor__(Context context, IConnectivityManager service) {
        Shadow.invokeConstructor(ConnectivityManager.class, real,
            ClassParameter.from(Context.class, context), ClassParameter.from(IConnectivityManager.class, service));
        setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        setNetworkCapabilities(getActiveNetwork(), wifi);
    }
}
