/*
 * Answers whether the library may use the network now, and tells listeners when connectivity comes
 * back. hasNetwork combines the active NetworkInfo with the live policy: it needs a connection,
 * Wi-Fi when WIFI_ONLY is set, and the optional interceptor's consent. initialize registers a
 * connectivity receiver that re-runs hasNetwork and notifies the listeners only when the answer is
 * true. The listener list is copy-on-write, so listeners can be added while a broadcast is being
 * delivered.
 */
package ru.pelraro.notify.core.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.pelraro.notify.core.utils.FileLog;
import ru.pelraro.notify.core.utils.SocketFactoryProvider;
import ru.pelraro.notify.core.utils.components.MessageBus;

/**
 * Connectivity as the sync policy allows it. When the network comes back it tells its listeners,
 * so pending requests are retried.
 */
public final class NetworkManagerImpl implements NetworkManager {

    private static final String TAG = "NetworkManager";

    private final Context context;
    private final ApplicationModule.NetworkPolicyConfig policyConfig;
    private final List<NetworkListener> listeners = new CopyOnWriteArrayList<>();

    public NetworkManagerImpl(@NonNull Context context, @NonNull MessageBus bus,
                              @NonNull ApplicationModule.NetworkPolicyConfig policyConfig,
                              @NonNull SocketFactoryProvider socketFactoryProvider) {
        this.context = context;
        this.policyConfig = policyConfig;
    }

    @Override
    public void initialize() {
        // Registered in initialize rather than the constructor, so no broadcast is handled before
        // the plugin is initialized.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean hasNetwork = hasNetwork();
                FileLog.d(TAG, "network changed (available: %s)", hasNetwork);
                // A broadcast for a lost or policy-blocked network reaches no listener; for
                // example, a switch to mobile data under WIFI_ONLY is only logged as false.
                if (hasNetwork) {
                    for (NetworkListener listener : listeners) {
                        listener.onNetworkAvailable();
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // Newer API levels take the flag overload, which keeps the receiver private to the app.
        // Older levels use the two-argument form.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    @Override
    public void addNetworkListener(@NonNull NetworkListener listener) {
        listeners.add(listener);
    }

    @Override
    public boolean hasNetwork() {
        NetworkInfo info = activeNetwork();
        if (info == null || !info.isConnected()) {
            return false;
        }
        // Example: under WIFI_ONLY a connected mobile network returns false here, while a
        // connected Wi-Fi network goes on to the interceptor check.
        if (policyConfig.getNetworkSyncMode() == NetworkSyncMode.WIFI_ONLY
                && info.getType() != ConnectivityManager.TYPE_WIFI) {
            return false;
        }
        NetworkSyncInterceptor interceptor = policyConfig.getNetworkSyncInterceptor();
        // No interceptor means sync is allowed. An interceptor is asked on every call, so its
        // answer may change between calls.
        return interceptor == null || interceptor.isSyncAllowed();
    }

    @Nullable
    @Override
    public String getNetworkName() {
        NetworkInfo info = activeNetwork();
        if (info == null || info.getType() != ConnectivityManager.TYPE_WIFI) {
            return null;
        }
        WifiInfo wifi = ((WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
        if (wifi == null || wifi.getSSID() == null || WifiManager.UNKNOWN_SSID.equals(wifi.getSSID())) {
            return null;
        }
        // Removes the quotes the platform puts around the SSID, so a quoted Home becomes Home. Any
        // double quote inside the name is removed as well.
        return wifi.getSSID().replace("\"", "");
    }

    @Nullable
    private NetworkInfo activeNetwork() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }
}
