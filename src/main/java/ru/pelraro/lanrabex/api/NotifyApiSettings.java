package ru.pelraro.lanrabex.api;

import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.pelraro.notify.core.api.ApiPlugin;

/**
 * Nullable getters may return null; the NonNull ones always return a value.
 */
public interface NotifyApiSettings extends ApiPlugin
{
    boolean isTimeInRange(final long currentTime, long delay);

    long getDelay(long delay);

    @Nullable
    Long getLastSyncTime();

    @Nullable
    Integer getRetryCount();

    @Nullable
    Long getLastPushTime();

    @NonNull
    Integer getMaxAttempts();

    boolean isTrackingEnabled();

    boolean isNetworkSyncEnabled();

    boolean isBackgroundAwake();

    void resetSettings();

    void flushEvents();

    void clearUserId();

    void trimStorage();

    @NonNull
    Long getInstallTime();

    @NonNull
    Long getSessionTimeout();

    @NonNull
    String getInstanceSecret();

    boolean isFirstLaunch();

    void setUserId(@Nullable String userId);

    /**
     * Pairs the user id with its timestamp, or is null.
     */
    @Nullable
    Pair<String, Long> getUserIdWithTime();

    @Nullable
    Long getLastTrimTime();

    @Nullable
    Pair<String, Long> getPushToken();

    @Nullable
    Long getLastVersionCode();

    void setDeviceIdTracking(boolean enabled);

    /**
     * The feature argument takes names such as the keys in NotifyFeatures defaults.
     */
    boolean isFeatureEnabled(@NonNull String feature);
}
