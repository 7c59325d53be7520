/*
 * Fetches install referrer details from Huawei's install referrer service and hands them to a
 * caller-supplied Listener. initialize stores the listener, builds the client and starts the
 * connection. The state listener reads the details only when setup reports 0, and it ends the
 * connection after every setup result. The referrer URL goes to onReceived with a map of click
 * time, install begin time and a fixed false instant-experience flag. Read errors go to onFailed
 * and a lost service connection goes to onDisconnected.
 */
package ru.pelraro.lanrabex.api;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.huawei.hms.ads.installreferrer.api.InstallReferrerClient;
import com.huawei.hms.ads.installreferrer.api.InstallReferrerStateListener;
import com.huawei.hms.ads.installreferrer.api.ReferrerDetails;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import ru.pelraro.lanrabex.api.installreferrer.PlatformInstallReferrerClient;

public class HuaweiInstallReferrerClient implements PlatformInstallReferrerClient {

    private static final String LOG_TAG = "InstallReferrerClient";

    /**
     * Both fields are assigned in initialize before startConnection, so the callbacks use the
     * latest client and listener; a second initialize replaces both.
     */
    private InstallReferrerClient referrerClient;
    private Listener listener;

    private void sendInstallReferrerInfo() {
        // With no client, nothing is reported; otherwise a RemoteException or IOException while
        // reading the details goes to onFailed and onReceived is skipped.
        if (referrerClient == null) {
            return;
        }

        @Nullable ReferrerDetails referrerDetails = null;
        try {
            referrerDetails = referrerClient.getInstallReferrer();
        } catch (RemoteException | IOException exception) {
            listener.onFailed(exception);
            return;
        }

        final String referrerUrl = referrerDetails.getInstallReferrer();
        final long referrerClickTime = referrerDetails.getReferrerClickTimestampSeconds();
        final long appInstallTime = referrerDetails.getInstallBeginTimestampSeconds();

        final Map<String, String> info = new HashMap<>();
        // Timestamps stay in seconds and are stored as decimal strings, e.g. a click time of 42
        // becomes "42".
        info.put("referrer_click_time", String.valueOf(referrerClickTime));
        info.put("app_install_time", String.valueOf(appInstallTime));
        info.put("instant_experience_launched", String.valueOf(false));
        listener.onReceived(referrerUrl, info);
    }

    private InstallReferrerStateListener installReferrerStateListener
        = new InstallReferrerStateListener() {
        public void onInstallReferrerSetupFinished(int responseCode) {
            Log.d(LOG_TAG, "Connection with install referrer service status is " + responseCode);
            // 0 - connected, 1 - service unavailable, 2 - feature not supported
            switch (responseCode) {
                case 0:
                    Log.d(LOG_TAG, "Connection established");
                    sendInstallReferrerInfo();
                    break;
                case 2:
                    Log.d(LOG_TAG, "API not available on the current platform");
                    break;
                case 1:
                    Log.d(LOG_TAG, "Connection couldn't be established");
                    break;
                default:
                    Log.e(LOG_TAG, "Not found case for " + responseCode);
            }
            // Runs after every response code, so the details are read at most once per connection,
            // only in case 0.
            referrerClient.endConnection();
        }

        @Override
        public void onInstallReferrerServiceDisconnected() {
            listener.onDisconnected();
        }
    };

    @Override
    public void initialize(@NonNull Context context, @NonNull Listener listener) {
        this.listener = listener;
        referrerClient = InstallReferrerClient.newBuilder(context).build();

        InstallReferrerClient installReferrerClient = referrerClient;
        installReferrerClient.startConnection(installReferrerStateListener);
    }
}
