/*
 * Holds no fields, so any two instances behave the same. A few answers change on every call:
 * getUserIdWithTime and getInstallParams return a new random id paired with the current time.
 * getLastUserActiveTime and getLastSettingsUpdateServerTime return the current time.
 */
package ru.pelraro.lanrabex.debug;

import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.UUID;

import javax.inject.Inject;

import ru.pelraro.lanrabex.api.NotifyApiSettings;

/**
 * Fixed settings for debug requests. Timeouts and flags report null, false or 0, the timeouts that
 * may not be null report the SDK's defaults, and the mark and set calls change nothing.
 */
public class NotifyDebugApiSettingsImpl implements NotifyApiSettings {

    @Inject
    NotifyDebugApiSettingsImpl() {
    }

    @Override
    public void initialize() {

    }

    @Override
    public long convertToServerTimeStamp(long timestampInMilliseconds) {
        // Ignores its input: any timestamp converts to 0.
        return 0;
    }

    @Override
    public boolean validateServerTTL(long timestamp, long ttlTimeout) {
        // Reports every TTL as not valid, for any timestamp and timeout.
        return false;
    }

    @Nullable
    @Override
    public Long getUploadEventsTimeout() {
        return null;
    }

    @Nullable
    @Override
    public Integer getMaxEventsPerUpload() {
        return null;
    }

    @Nullable
    @Override
    public Long getEventsSplitInterval() {
        return null;
    }

    @NonNull
    @Override
    public Integer getContentDownloadTimeout() {
        return 3600000;
    }

    @Override
    public boolean isSentInstallReferrerInfo() {
        return false;
    }

    @Override
    public void markSentInstallReferrerInfo() {

    }

    @Override
    public boolean shouldFetchInApp() {
        return false;
    }

    @Override
    public void markLastFetchInApp() {

    }

    @Override
    public boolean shouldFetchBannerOnAppOpen() {
        return false;
    }

    @Override
    public void markBannerRequested() {

    }

    @Override
    public void markLastShowInApp() {

    }

    @NonNull
    @Override
    public Long getLastShowInApp() {
        // Zero means no earlier in-app show is recorded, since markLastShowInApp stores nothing.
        return 0L;
    }

    @NonNull
    @Override
    public Long getInAppGlobalShowTimeout() {
        return 300000L;
    }
    @NonNull
    @Override
    public String getInstanceSecret() {
        return null;
    }

    @Override
    public boolean needToSendInstanceSecret() {
        return false;
    }

    @Override
    public void setUserId(@Nullable String userId) {

    }

    @Nullable
    @Override
    public Pair<String, Long> getUserIdWithTime() {
        // Two calls give two different ids, so no user id stays stable across requests that read
        // it.
        return new Pair<>("notify_test_" + UUID.randomUUID().toString(), System.currentTimeMillis());
    }

    @Nullable
    @Override
    public Long getLastUserActiveTime() {
        // Always now, so the user looks active at the moment of each request.
        return System.currentTimeMillis();
    }

    /**
     * Same as getUserIdWithTime: a fresh random value on every call.
     */
    @Nullable
    @Override
    public Pair<String, Long> getInstallParams() {
        return new Pair<>("notify_test_" + UUID.randomUUID().toString(), System.currentTimeMillis());
    }

    @Nullable
    @Override
    public Long getLastSettingsUpdateServerTime() {
        // Always now, whatever the server last sent.
        return System.currentTimeMillis();
    }

    @Override
    public void setDeviceIdTracking(boolean shouldTrack) {

    }

    @Override
    public boolean isFeatureEnabled(@NonNull String feature) {
        // Every feature name reads as disabled.
        return false;
    }
}
