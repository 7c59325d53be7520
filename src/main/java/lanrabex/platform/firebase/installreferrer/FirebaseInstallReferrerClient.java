/*
 * Asks the Play install referrer service for the referrer once per initialize call and reports the
 * result to a listener. initialize stores the listener, builds an InstallReferrerClient and starts
 * a connection with this object as the state callback. The service then calls
 * onInstallReferrerSetupFinished. On OK it reads the referrer details and passes the referrer
 * string to the listener, together with click time, install-begin time and the instant flag as
 * string extras. Other setup codes are only logged, and the connection is ended after any code. A
 * service disconnect is forwarded to the listener.
 */
package lanrabex.platform.firebase.installreferrer;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import java.util.HashMap;

import ru.pelraro.lanrabex.api.installreferrer.PlatformInstallReferrerClient;

public class FirebaseInstallReferrerClient implements PlatformInstallReferrerClient,
        InstallReferrerStateListener {

    private PlatformInstallReferrerClient.Listener listener;
    private InstallReferrerClient referrerClient;

    @Override
    public void initialize(Context context, PlatformInstallReferrerClient.Listener listener) {
        // Set before startConnection because both the setup and disconnect callbacks dereference
        // it.
        this.listener = listener;

        referrerClient = InstallReferrerClient.newBuilder(context).build();
        referrerClient.startConnection(this);
    }

    private void  reportReferrerDetails() {
        ReferrerDetails response;
        try {
            response = referrerClient.getInstallReferrer();
        } catch (RemoteException e) {
            // A failed read goes to onFailed instead of onReceived, and the caller still ends the
            // connection afterwards.
            listener.onFailed(e);
            return;
        }

        String installReferrer = response.getInstallReferrer();
        long referrerClickTime = response.getReferrerClickTimestampSeconds();
        long appInstallTime = response.getInstallBeginTimestampSeconds();
        boolean instantExperienceLaunched = response.getGooglePlayInstantParam();

        HashMap<String, String> extras = new HashMap<String, String>();
        // Timestamps are in seconds and, like the boolean, are stored as decimal strings, for
        // example a click time of 42 becomes "42" and true becomes "true".
        extras.put("referrer_click_time", String.valueOf(referrerClickTime));
        extras.put("app_install_time", String.valueOf(appInstallTime));
        extras.put("instant_experience_launched", String.valueOf(instantExperienceLaunched));

        listener.onReceived(installReferrer, extras);
    }

    // InstallReferrerStateListener impl

    @Override
    public void onInstallReferrerSetupFinished(int responseCode) {
        Log.d("FCM:InstallReferrer", "Connection with install referrer service status is " + responseCode);
        switch (responseCode) {
            case InstallReferrerClient.InstallReferrerResponse.OK: {
                Log.d("FCM:InstallReferrer", "Connection established");
                reportReferrerDetails();
                break;
            }

            case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED: {
                Log.d("FCM:InstallReferrer", "API not available on the current Play Store app");
                break;
            }

            case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE: {
                Log.d("FCM:InstallReferrer", "Connection couldn't be established");
                break;
            }

            default: {
                Log.e("FCM:InstallReferrer", "Not found case for " + responseCode);
                break;
            }
        }
        // Runs after every response code, including after onReceived or onFailed, so each
        // connection yields at most one referrer read.
        referrerClient.endConnection();
    }

    @Override
    public void onInstallReferrerServiceDisconnected() {
        listener.onDisconnected();
    }
}
