/*
 * Implements the platform manager contract on Google Play services and Firebase Cloud Messaging as
 * a lazily created singleton. Availability combines a Play services status query with a flag.
 * getAdvertisingId sets that flag when the advertising ID client reports Play services missing or
 * needing repair, and once set, the instance reports unavailable from then on. Token requests and
 * deletion go through FirebaseMessaging, and enable switches on the GcmMessageHandlerService
 * component. Each install referrer request gets a new FirebaseInstallReferrerClient.
 */
package ru.pelraro.lanrabex.api;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;

import lanrabex.platform.firebase.installreferrer.FirebaseInstallReferrerClient;

import ru.pelraro.lanrabex.api.installreferrer.PlatformInstallReferrerClient;

public class FirebasePlatformManager implements PlatformManager {

    private static volatile FirebasePlatformManager instance;
    private volatile boolean adIdUnavailable = false;

    public static FirebasePlatformManager getInstance() {
        if (instance == null) {
            // Double-checked locking: the volatile field makes the fully constructed instance
            // visible to other threads, and the second null check stops two racing callers from
            // both constructing one.
            synchronized (FirebaseMessaging.class) {
                if (instance == null) {
                    instance = new FirebasePlatformManager();
                }
            }
        }

        return instance;
    }

    private FirebasePlatformManager() {
        // empty
    }

    private static boolean isPlayServicesUnavailable(int status) {
        // Only these three codes count as unavailable, so other non-success codes such as
        // SERVICE_VERSION_UPDATE_REQUIRED still leave the platform reported as available.
        boolean userResolvable =
                status == ConnectionResult.SERVICE_MISSING ||
                status == ConnectionResult.SERVICE_DISABLED ||
                status == ConnectionResult.SERVICE_INVALID;
        return userResolvable;
    }

    private static int queryPlayServicesStatus(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
    }

    @Override
    public boolean isPlatformAvailable(Context context) {
        // Skips the Play services query once an advertising ID lookup has failed, and nothing in
        // this class resets the flag.
        if (adIdUnavailable) {
            return false;
        }
        int status = queryPlayServicesStatus(context);
        boolean result = !isPlayServicesUnavailable(status);
        return result;
    }

    @Override
    public String getId(Context context) {
        return null;
    }

    @Override
    public String getStatus(Context context) {
        int status = queryPlayServicesStatus(context);
        return GoogleApiAvailability.getInstance().getErrorString(status);
    }

    @Override
    public String getAdvertisingId(Context context) throws IOException {
        AdvertisingIdClient.Info adInfo;
        try {
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
        } catch (GooglePlayServicesNotAvailableException |
                 GooglePlayServicesRepairableException exc) {
            // Play services are not available
            adIdUnavailable = true;

            // The flag is set before rethrowing, so every later isPlatformAvailable call returns
            // false.
            throw new IOException(exc);
        }

        if (adInfo != null && !TextUtils.isEmpty(adInfo.getId())) {
            // Null comes back both when the ID is absent or empty and when limit ad tracking is
            // on, so callers cannot tell these cases apart.
            if (adInfo.isLimitAdTrackingEnabled()) {
                // ad id disabled
                return null;
            }

            // ad id enabled
            return adInfo.getId();
        }

        return null;
    }

    @Override
    public void getToken(Context context, String senderId, final OnResultListener<String> listener) {
        // Returns at once; the listener is called later from the task's completion, with exactly
        // one of onSuccess or onFailed.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener((Task<String> task) -> {
            if (task.isSuccessful()) {
                // Get new FCM registration token
                String registrationToken = task.getResult();
                listener.onSuccess(registrationToken);
            } else {
                // If task failed then we need to notify the listener
                Exception exception = task.getException();
                if (exception == null) {
                    // Ensures onFailed never receives null when a failed task carries no
                    // exception.
                    exception = new Exception("Unknown error");
                }
                listener.onFailed(exception);
            }
        });
    }

    @Override
    public void deleteToken(Context context) {
        // The returned task is not awaited, so this returns before deletion finishes and its
        // outcome is not reported.
        FirebaseMessaging.getInstance().deleteToken();
    }

    @Override
    public String getName() {
        return "firebase";
    }

    @Override
    public void enable(Context context) {
        Log.d("FirebasePlatformManager", "Enable PushMessageHandlerService");
        ComponentName componentName = new ComponentName(context, GcmMessageHandlerService.class);
        PackageManager packageManager = context.getPackageManager();
        // DONT_KILL_APP keeps the running app process alive while the component's enabled state
        // changes.
        packageManager.setComponentEnabledSetting(componentName,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    @Override
    public PlatformInstallReferrerClient getInstallReferrerClient() {
        // A fresh client per call, since each instance holds its own listener and service
        // connection.
        return new FirebaseInstallReferrerClient();
    }
}
