/*
 * Connects to the Play install referrer service, reads the referrer details once the connection is
 * set up, and hands them to a caller-supplied listener. The initialize method stores the listener,
 * builds the client and starts the connection with this object as the state listener. The setup
 * callback then reads and forwards the details only when the connection succeeded, and closes the
 * connection after any response code. Read failures and service disconnects also go to the same
 * listener.
 */
package ru.pelraro.lanrabex.api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import androidx.annotation.NonNull;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerClient.InstallReferrerResponse;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import java.util.HashMap;

public class FirebaseInstallReferrerClient implements PlatformInstallReferrerClient,
        InstallReferrerStateListener {

    private static final String LOG_TAG = "InstallReferrerClient";

    private InstallReferrerClient referrerClient;
    private Listener listener;

    @Override
    public void initialize(@NonNull Context context, @NonNull Listener listener) {
        // The listener is stored before startConnection so that the callbacks that follow have a
        // listener to report to.
        this.listener = listener;
        referrerClient = InstallReferrerClient.newBuilder(context).build();
        referrerClient.startConnection(this);
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("SwitchIntDef")
    @Override
    public void onInstallReferrerSetupFinished(int responseCode) {
        Log.d(LOG_TAG, "Connection with install referrer service status is " + responseCode);
        // Only OK leads to a read. The other codes are just logged, so in those cases the listener
        // gets no callback at all.
        switch (responseCode) {
            case InstallReferrerResponse.OK: {
                Log.d(LOG_TAG, "Connection established");
                sendInstallReferrerInfo();
                break;
            }

            case InstallReferrerResponse.SERVICE_UNAVAILABLE: {
                Log.d(LOG_TAG, "Connection couldn't be established");
                break;
            }

            case InstallReferrerResponse.FEATURE_NOT_SUPPORTED: {
                Log.d(LOG_TAG, "API not available on the current Play Store app");
                break;
            }

            default: {
                Log.e(LOG_TAG, "Not found case for " + responseCode);
            }
        }
        // This runs after every branch, including OK. The details have already been read
        // synchronously by sendInstallReferrerInfo before the connection is closed.
        referrerClient.endConnection();
    }

    @Override
    public void onInstallReferrerServiceDisconnected() {
        // Relies on initialize having set the listener before the service can disconnect.
        listener.onDisconnected();
    }

    private void sendInstallReferrerInfo() {
        ReferrerDetails response;
        try {
            // A RemoteException is passed to onFailed and the method returns, so onReceived is not
            // called for that attempt.
            response = referrerClient.getInstallReferrer();
        } catch (RemoteException e) {
            listener.onFailed(e);
            return;
        }

        String referrer = response.getInstallReferrer();
        long referrerClickTime = response.getReferrerClickTimestampSeconds();
        long appInstallTime = response.getInstallBeginTimestampSeconds();
        boolean instantExperienceLaunched = response.getGooglePlayInstantParam();

        // The timestamps are whole seconds written as decimal strings, and the boolean becomes
        // "true" or "false"; for example, a click time of 0 is stored as "0".
        HashMap<String, String> extras = new HashMap<>();
        extras.put("referrer_click_time", String.valueOf(referrerClickTime));
        extras.put("app_install_time", String.valueOf(appInstallTime));
        extras.put("instant_experience_launched", String.valueOf(instantExperienceLaunched));

        listener.onReceived(referrer, extras);
    }
}
