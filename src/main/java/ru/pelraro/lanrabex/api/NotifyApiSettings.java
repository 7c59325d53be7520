/*
 * Plugin contract for SDK settings and bookkeeping. It covers server time checks, upload and
 * download limits, in-app and banner fetch timing, install referrer state, the instance secret,
 * the user id and feature flags.
 */
package ru.pelraro.lanrabex.api;

import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.pelraro.notify.core.api.ApiPlugin;

public interface NotifyApiSettings extends ApiPlugin
{
    /**
     * Takes both the current time and a delay, while convertToServerTimeStamp takes only the
     * delay.
     */
    boolean validateServerTTL(final long currentTime, long delay);

    long convertToServerTimeStamp(long delay);

    /**
     * These limits are nullable, so callers must supply their own value when null comes back; the
     * content download timeout below is declared non-null.
     */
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

    boolean shouldFetchBannerOnAppOpen();

    void markLastFetchInApp();

    void markBannerRequested();

    void markSentInstallReferrerInfo();

    void markLastShowInApp();

    @NonNull
    Long getLastShowInApp();

    @NonNull
    Long getInAppGlobalShowTimeout();

    @NonNull
    String getInstanceSecret();

    boolean needToSendInstanceSecret();

    void setUserId(@Nullable String userId);

    /**
     * Pairs the user id with a Long time; the pair itself may be null.
     */
    @Nullable
    Pair<String, Long> getUserIdWithTime();

    @Nullable
    Long getLastUserActiveTime();

    @Nullable
    Pair<String, Long> getInstallParams();

    @Nullable
    Long getLastSettingsUpdateServerTime();

    void setDeviceIdTracking(boolean enabled);

    /**
     * Looked up by feature name, such as the keys listed in NotifyFeatures.
     */
    boolean isFeatureEnabled(@NonNull String feature);
}
