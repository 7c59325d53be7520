/*
 * Implements PlatformManager on Huawei Mobile Services, with a single shared instance from
 * getInstance. It reads the project id from the AGConnect configuration and judges availability
 * from the HuaweiApiAvailability status code. It hands out the advertising id only when tracking
 * is allowed, and it gets or deletes push identity through HmsInstanceId. It can also enable
 * HcmMessageHandlerService so that incoming messages reach the shared message handler.
 */
package ru.pelraro.lanrabex.api;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.huawei.agconnect.AGConnectOptions;
import com.huawei.agconnect.AGConnectOptionsBuilder;
import com.huawei.hms.aaid.HmsInstanceId;
import com.huawei.hms.ads.identifier.AdvertisingIdClient;
import com.huawei.hms.api.HuaweiApiAvailability;
import com.huawei.hms.common.ApiException;

import ru.pelraro.lanrabex.api.installreferrer.PlatformInstallReferrerClient;
import ru.pelraro.lanrabex.service.IdException;

public class HuaweiPlatformManager implements PlatformManager {
  private static final String LOG_TAG = "HuaweiPlatformManager";
  private static final String EMPTY_AD_ID = "00000000-0000-0000-0000-000000000000";
  private static final String DEFAULT_SCOPE = "HCM";

  private static HuaweiPlatformManager manager;

  /**
   * Creates the instance on first use. The second null check inside the lock keeps two threads
   * that both passed the first check from each building one.
   */
  public static HuaweiPlatformManager getInstance() {
    if (manager == null) {
      synchronized (HuaweiPlatformManager .class) {
        if (manager == null) {
          manager = new HuaweiPlatformManager();
        }
      }
    }

    return manager;
  }

  private HuaweiPlatformManager() {

  }

  // 1 = service missing, 3 = service disabled, 9 = service invalid
  private static boolean isFatalPlayServicesError(int statusCode) {
    // Only these three codes count as fatal. Any other code, such as success or one asking for an
    // update, leaves isPlatformAvailable returning true.
    return statusCode == 1 ||
        statusCode == 3 ||
        statusCode == 9;
  }

  private static int getStatusCode(@NonNull Context context) {
    // Returns the raw availability code, which both getStatus and isPlatformAvailable use.
    HuaweiApiAvailability apiAvailability= HuaweiApiAvailability.getInstance();
    return apiAvailability.isHuaweiMobileServicesAvailable(context);
  }

  @Override
  public String getId(@NonNull Context context) {
    try {
      AGConnectOptions options = new AGConnectOptionsBuilder().build(context);
      // A missing or empty project_id ends as null. Any Throwable from reading the configuration
      // is logged and also gives null, so callers never see an exception.
      String value = options.getString("client/project_id");
      if (value == null) {
        return null;
      }
      if (!TextUtils.isEmpty(value)) {
        return value;
      }
    } catch (Throwable e) {
      Log.e(LOG_TAG, "Error getId", e);
    }
    return null;
  }

  @Override
  public String getStatus(@NonNull Context context) {
    // Turns the same status code into Huawei's readable error text.
    return HuaweiApiAvailability.getInstance().getErrorString(getStatusCode(context));
  }

  @Override
  public boolean isPlatformAvailable(@NonNull Context context) {
    return !isFatalPlayServicesError(getStatusCode(context));
  }

  @Override
  public String getAdvertisingId(@NonNull Context context) {
    AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
    // Returns null when there is no info, when the user limits ad tracking, or when the id is
    // empty or equals EMPTY_AD_ID. Only a usable id reaches the caller.
    if (info != null &&
        !info.isLimitAdTrackingEnabled() &&
        !TextUtils.isEmpty(info.getId()) &&
        !EMPTY_AD_ID.equals(info.getId())) {
      return info.getId();
    }
    return null;
  }

  @Override
  public void getToken(@NonNull final Context context, @NonNull final String channelId,
                       @NonNull final OnResultListener<String> listener) {
    try {
      final HmsInstanceId instanceId = HmsInstanceId.getInstance(context);
      // The listener is called on the caller's thread before this method returns. An ApiException
      // becomes onFailed with an IdException, while other exceptions propagate.
      String token = instanceId.getToken(channelId, DEFAULT_SCOPE);
      listener.onSuccess(token);
    } catch (ApiException e) {
      listener.onFailed(new IdException(e));
    }
  }

  @Override
  public void deleteToken(@NonNull Context context) {
    try {
      final HmsInstanceId instanceId = HmsInstanceId.getInstance(context);
      // Deletes the AAID for the app. Unlike getToken, a failure reaches the caller as a thrown
      // IdException rather than through a listener.
      instanceId.deleteAAID();
    } catch (ApiException e) {
      throw new IdException(e);
    }
  }

  @NonNull
  @Override
  public String getName() {
    return "huawei";
  }

  @Override
  public void enable(@NonNull Context context) {
    Log.d(LOG_TAG, "Enable GcmMessageHandlerService");
    // Turns on the message service component so HMS can deliver to it. DONT_KILL_APP keeps the
    // running process alive while the setting changes.
    ComponentName component = new ComponentName(context, HcmMessageHandlerService.class);
    PackageManager packageManager = context.getPackageManager();
    packageManager.setComponentEnabledSetting(component, PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
        PackageManager.DONT_KILL_APP);
  }

  @Override
  public PlatformInstallReferrerClient getInstallReferrerClient() {
    // Each call returns a new referrer client, so none is shared between callers.
    return new HuaweiInstallReferrerClient();
  }
}
