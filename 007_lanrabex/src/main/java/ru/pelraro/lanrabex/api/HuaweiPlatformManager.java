/*
 * Adapts Huawei Mobile Services to the PlatformManager contract. It reads the project ID from
 * AppGallery Connect options, reports service availability and its error text, returns the
 * advertising ID only when tracking is allowed, and fetches or deletes the push token through
 * HmsInstanceId. isPlatformAvailable and getStatus each query the status code afresh on every
 * call.
 */
package ru.pelraro.lanrabex.api;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.huawei.agconnect.AGConnectOptionsBuilder;
import com.huawei.hms.aaid.HmsInstanceId;
import com.huawei.hms.ads.identifier.AdvertisingIdClient;
import com.huawei.hms.api.HuaweiApiAvailability;
import com.huawei.hms.common.ApiException;

import ru.pelraro.lanrabex.service.IdException;

public class HuaweiPlatformManager implements PlatformManager {

    private static final String DEFAULT_SCOPE = "HCM";
    private static final String EMPTY_AD_ID = "00000000-0000-0000-0000-000000000000";

    // 1 - service missing, 3 - service disabled, 9 - service invalid
    private static boolean isFatalPlayServicesError(int statusCode) {
        // Any code outside these three counts as non-fatal, so for example a status of 0 makes
        // isPlatformAvailable return true.
        return statusCode == 1
            || statusCode == 3
            || statusCode == 9;
    }

    private static int getStatusCode(@NonNull Context context) {
        return HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(context);
    }

    @Nullable
    @Override
    public String getId(@NonNull Context context) {
        try {
            // Any Throwable while building the options or reading the key is logged and turned
            // into null, as is an empty value.
            String id = new AGConnectOptionsBuilder().build(context).getString("client/project_id");
            if (id == null) {
                return null;
            }

            return TextUtils.isEmpty(id) ? null : id;
        } catch (Throwable e) {
            Log.e("HuaweiPlatformManager", "Error getId", e);
            return null;
        }
    }

    @NonNull
    @Override
    public String getStatus(@NonNull Context context) {
        // Converts the same status code that isPlatformAvailable checks into a readable error
        // string.
        return HuaweiApiAvailability.getInstance().getErrorString(getStatusCode(context));
    }

    @Override
    public boolean isPlatformAvailable(@NonNull Context context) {
        final int statusCode = getStatusCode(context);
        return !isFatalPlayServicesError(statusCode);
    }

    @Nullable
    @Override
    public String getAdvertisingId(@NonNull Context context) {
        final AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
        // A null info counts as tracking enabled, but its ID is then null too, so null is
        // returned; only a non-limited, non-empty ID other than EMPTY_AD_ID gets through.
        final boolean trackingEnabled = adInfo == null || !adInfo.isLimitAdTrackingEnabled();
        final String advertisingId = adInfo != null ? adInfo.getId() : null;
        return trackingEnabled && !TextUtils.isEmpty(advertisingId) && !EMPTY_AD_ID.equals(advertisingId)
            ? advertisingId : null;
    }

    @Override
    public void getToken(@NonNull Context context, @NonNull String projectId,
        @NonNull OnResultListener<String> listener) {
        try {
            // Requests the token for the given project with the "HCM" scope; both the token and an
            // ApiException reach the listener before this method returns.
            final String token = HmsInstanceId.getInstance(context)
                .getToken(projectId, DEFAULT_SCOPE);
            listener.onSuccess(token);
        } catch (ApiException e) {
            listener.onFailed(new IdException(e));
        }
    }

    @Override
    public void deleteToken(@NonNull Context context) {
        try {
            final HmsInstanceId instanceId = HmsInstanceId.getInstance(context);
            instanceId.deleteAAID();
        } catch (ApiException e) {
            // Unlike getToken, failures here are thrown to the caller as IdException rather than
            // reported through a listener.
            throw new IdException(e);
        }
    }
}
