package ru.pelraro.lanrabex.debug;

import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.UUID;

import javax.inject.Inject;

import ru.pelraro.lanrabex.api.NotifyApiSettings;

/**
 * Fixed settings for debug requests. Timeouts and flags report null, false or 0, and the mark and
 * set calls change nothing.
 */
public class NotifyDebugApiSettingsImpl implements NotifyApiSettings {

    @Inject
    NotifyDebugApiSettingsImpl() {
    }

    @Override
    public void initialize() {

    }

    @Override
    public long getDelay(long timestampInMilliseconds) {
        // Every timestamp maps to 0, whatever the input.
        return 0;
    }

    @Override
    public boolean isTimeInRange(long timestamp, long ttlTimeout) {
        // The TTL is never reported as valid.
        return false;
    }

    @Nullable
    @Override
    public Long getLastSyncTime() {
        return null;
    }

    @Nullable
    @Override
    public Integer getRetryCount() {
        return null;
    }

    @Nullable
    @Override
    public Long getLastPushTime() {
        return null;
    }

    @NonNull
    @Override
    public Integer getMaxAttempts() {
        return null;
    }

    @Override
    public boolean isTrackingEnabled() {
        return false;
    }

    @Override
    public void clearUserId() {

    }

    @Override
    public boolean isNetworkSyncEnabled() {
        return false;
    }

    @Override
    public void resetSettings() {

    }

    @Override
    public boolean isBackgroundAwake() {
        return false;
    }

    @Override
    public void flushEvents() {

    }

    @Override
    public void trimStorage() {

    }

    @NonNull
    @Override
    public Long getInstallTime() {
        return null;
    }

    @NonNull
    @Override
    public Long getSessionTimeout() {
        return null;
    }
    @NonNull
    @Override
    public String getInstanceSecret() {
        return null;
    }

    @Override
    public boolean isFirstLaunch() {
        return false;
    }

    @Override
    public void setUserId(@Nullable String userId) {

    }

    /**
     * Each call returns a new random user id with the current time, so two calls never agree.
     * setUserId does not affect this.
     */
    @Nullable
    @Override
    public Pair<String, Long> getUserIdWithTime() {
        return new Pair<>("notify_test_" + UUID.randomUUID().toString(), System.currentTimeMillis());
    }

    @Nullable
    @Override
    public Long getLastTrimTime() {
        return System.currentTimeMillis();
    }

    /**
     * Same as getUserIdWithTime: a fresh random value on every call.
     */
    @Nullable
    @Override
    public Pair<String, Long> getPushToken() {
        return new Pair<>("notify_test_" + UUID.randomUUID().toString(), System.currentTimeMillis());
    }

    @Nullable
    @Override
    public Long getLastVersionCode() {
        return System.currentTimeMillis();
    }

    @Override
    public void setDeviceIdTracking(boolean shouldTrack) {

    }

    @Override
    public boolean isFeatureEnabled(@NonNull String feature) {
        return false;
    }
}
