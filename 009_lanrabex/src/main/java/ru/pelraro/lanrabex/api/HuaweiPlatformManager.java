/*
 * Implements PlatformManager on top of Huawei Mobile Services. Availability and status both come
 * from the same HuaweiApiAvailability status code. The advertising id is returned only when
 * tracking is not limited. Push tokens are requested under the "HCM" scope. Each ApiException is
 * rethrown as IdException. The methods keep no state between calls, so each one queries the
 * services again.
 */
package ru.pelraro.lanrabex.api;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.huawei.agconnect.config.AGConnectServicesConfig;
import com.huawei.hms.aaid.HmsInstanceId;
import com.huawei.hms.ads.identifier.AdvertisingIdClient;
import com.huawei.hms.api.HuaweiApiAvailability;
import com.huawei.hms.common.ApiException;

import ru.pelraro.lanrabex.service.IdException;

public class HuaweiPlatformManager implements PlatformManager {

    @NonNull
    private static final String DEFAULT_SCOPE = "HCM";
    @NonNull
    private static final String EMPTY_AD_ID = "00000000-0000-0000-0000-000000000000";

    /**
     * Only codes 1, 3 and 9 count as fatal, and any other code counts as usable; for example, code
     * 2 returns false here, so isPlatformAvailable reports true.
     */
    private static boolean isFatalPlayServicesError(final int code) {
        switch (code) {
            case 1:
            case 3:
            case 9:
                return true;
            default:
                return false;
        }
    }

    private static int getStatusCode(@NonNull final Context context) {
        return HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(context);
    }

    public String getId(@NonNull final Context context){
        // The project id is read from the AGConnect configuration under this key, and a null or
        // empty value is returned as null.
        final String Hhms_app_id = "client/project_id";
        String  HmsId = AGConnectServicesConfig.fromContext(context).getString(Hhms_app_id);
        if(HmsId == null || TextUtils.isEmpty(HmsId)) {
            return null;
        } else {
            return HmsId;
        }
    }

    @Override
    public String getStatus(@NonNull final Context context) {
        // The text describes the current status code, which is fetched again on every call.
        return HuaweiApiAvailability.getInstance().getErrorString(getStatusCode(context));
    }

    @Override
    public boolean isPlatformAvailable(@NonNull final Context context) {
        return !isFatalPlayServicesError(getStatusCode(context));
    }

    @Override
    public String getAdvertisingId(@NonNull final Context context) {
        final AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
        // Null comes back when there is no info or tracking is limited, and also when the id is
        // empty or equals EMPTY_AD_ID.
        if (adInfo != null && !adInfo.isLimitAdTrackingEnabled()) {
            if (!TextUtils.isEmpty(adInfo.getId())
                    && !EMPTY_AD_ID.equals(adInfo.getId())) {
                return adInfo.getId();
            }
            return null;
        }else{
            return null;
        }
    }

    @Override
    public String getToken(@NonNull final Context context, @NonNull final String app_id) {
        try {
            final String  huawei_sendid;
            huawei_sendid = HmsInstanceId.getInstance(context).getToken(app_id, DEFAULT_SCOPE);
            return huawei_sendid;
        } catch (ApiException e) {
            // ApiException is wrapped so that callers only deal with IdException.
            throw new IdException(e);
        }
    }

    @Override
    public void deleteToken(@NonNull final Context context) {
        try {
            // This removes the AAID itself, not a single token.
            HmsInstanceId.getInstance(context).deleteAAID();
        } catch (ApiException e) {
            throw new IdException(e);
        }
    }
}
