/*
 * Plugin contract for SDK settings and timing state: server TTL checks and timestamp conversion,
 * upload and download limits, in-app fetch and show timing, the instance secret, user id, install
 * data and feature flags. Nullable getters let callers tell an unset value from a set one, and the
 * mark methods record that an action has happened.
 */
package ru.pelraro.lanrabex.api;

import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.pelraro.notify.core.api.ApiPlugin;

public interface NotifyApiSettings extends ApiPlugin {
    boolean validateServerTTL(long ttl, long actionTime);

    long convertToServerTimeStamp(long value);

    @Nullable
    Long getUploadEventsTimeout();

    @Nullable
    Integer getMaxEventsPerUpload();

    @Nullable
    Long getEventsSplitInterval();

    @NonNull
    Integer getContentDownloadTimeout();

    boolean isSentInstallReferrerInfo();

    boolean shouldFetchInApp();

    void markLastFetchInApp();

    void markSentInstallReferrerInfo();

    void markLastShowInApp();

    @NonNull
    Long getLastShowInApp();

    @NonNull
    Long getInAppGlobalShowTimeout();

    @NonNull
    String getInstanceSecret();

    boolean needToSendInstanceSecret();

    void setUserId(@Nullable String id);

    @Nullable
    Pair<String, Long> getUserId();

    @Nullable
    Long getLastUserActiveTime();

    @Nullable
    Pair<String, Long> getInstallParams();

    @Nullable
    Long getLastSettingsUpdateServerTime();

    void allowDeviceIdTracking(boolean allowed);

    boolean isFeatureEnabled(@NonNull String featureName);
}
