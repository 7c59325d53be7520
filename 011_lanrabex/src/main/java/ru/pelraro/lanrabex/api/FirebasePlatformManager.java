/*
 * Puts Google Play services and Firebase Messaging behind PlatformManager: it checks Play services
 * availability, reads the advertising id, and fetches or deletes the messaging token. The
 * serviceError flag links getAdvertisingId to isPlatformAvailable. After one advertising id lookup
 * fails with a Play services exception, this instance reports the platform as unavailable for as
 * long as it lives, because nothing resets the flag. Token retrieval is asynchronous, and its
 * outcome reaches the caller only through the listener.
 */
package ru.pelraro.lanrabex.api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;

public class FirebasePlatformManager implements PlatformManager {

    // set once Play Services failed to provide the advertising id
    private boolean serviceError = false;

    @Nullable
    @Override
    public String getId(@NonNull Context context) {
        // Returns null for every context, so callers get no id from this manager.
        return null;
    }

    @Nullable
    @Override
    public String getStatus(@NonNull Context context) {
        // Turns the current availability code into the library's readable text, so the result
        // describes whatever state was found, including success.
        return GoogleApiAvailability.getInstance().getErrorString(getStatusCode(context));
    }

    @Override
    public boolean isPlatformAvailable(@NonNull Context context) {
        // if service is failed in previous request, we will not work forward
        if (serviceError) {
            return false;
        }

        // Any code other than the three fatal ones counts as available, even codes that call for
        // an update or user action.
        int statusCode = getStatusCode(context);
        return !isFatalPlayServicesError(statusCode);
    }

    @SuppressLint("SwitchIntDef")
    private static boolean isFatalPlayServicesError(int result) {
        // Only disabled, invalid and missing are fatal. SERVICE_VERSION_UPDATE_REQUIRED, for
        // example, falls to the default and yields false.
        switch (result) {
            case ConnectionResult.SERVICE_DISABLED:
            case ConnectionResult.SERVICE_INVALID:
            case ConnectionResult.SERVICE_MISSING: {
                return true;
            }

            default: {
                return false;
            }
        }
    }

    private static int getStatusCode(@NonNull Context context) {
        // Queried fresh on each call with no caching, so getStatus and isPlatformAvailable each
        // make their own check.
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
    }

    @Nullable
    @Override
    public String getAdvertisingId(@NonNull Context context) throws IOException {
        AdvertisingIdClient.Info advertInfo;
        try {
            advertInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
        } catch (GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e) {
            // The flag is set before rethrowing so that later isPlatformAvailable calls return
            // false. The Play services exception is kept as the IOException's cause.
            serviceError = true;
            throw new IOException(e);
        }

        // A missing info object or an empty id gives null rather than an exception.
        if (advertInfo == null || TextUtils.isEmpty(advertInfo.getId())) {
            return null;
        }

        boolean limitedAdTrack = advertInfo.isLimitAdTrackingEnabled();
        // When the user has limited ad tracking, null is returned even though an id exists.
        return limitedAdTrack ? null : advertInfo.getId();
    }

    @Override
    public void getToken(@NonNull Context context,
                         @NonNull String projectId,
                         @NonNull OnResultListener<String> listener) {

        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        listener.onSuccess(task.getResult());
                    } else {
                        Exception exception = task.getException();
                        // A failed task may carry no exception, so a generic one is substituted
                        // and onFailed is never given null.
                        if (exception == null) {
                            exception = new Exception("Unknown error");
                        }

                        listener.onFailed(exception);
                    }
                });
    }

    @Override
    public void deleteToken(@NonNull Context context) {
        // The deletion is requested without waiting for or reporting its outcome.
        FirebaseMessaging.getInstance().deleteToken();
    }

}
