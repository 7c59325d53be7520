/*
 * Supplies NotifyApiSettings with fixed or freshly randomized values and keeps no state. Every
 * setter and mark method discards its input, so reads never reflect earlier writes. Server TTL
 * checks always fail, in-app fetches are never requested and feature checks are always off. The
 * user and install getters build a new "notify_test_" UUID paired with the current time on each
 * call.
 */
package ru.pelraro.lanrabex.debug;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Pair;

import java.util.UUID;

import javax.inject.Inject;

import ru.pelraro.lanrabex.api.NotificationScope;
import ru.pelraro.lanrabex.api.NotifyApiSettings;

@NotificationScope
public class NotifyDebugApiSettingsImpl implements NotifyApiSettings {

    @Inject
    NotifyDebugApiSettingsImpl() {
    }

    @Override
    public boolean validateServerTTL(long serverTimeStamp, long ttl) {
        // Returns false for any timestamp and TTL.
        return false;
    }

    @Override
    public long convertToServerTimeStamp(long localTimeStamp) {
        // Every local time maps to 0, whatever the input.
        return 0;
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
        // 3600000 ms is one hour (60 × 60 × 1000).
        return 3600000;
    }

    @Override
    public boolean shouldFetchInApp() {
        return false;
    }

    @Override
    public void markLastFetchInApp() {

    }

    @Override
    public void markLastShowInApp() {

    }

    @NonNull
    @Override
    public Long getLastShowInApp() {
        return 0L;
    }

    @NonNull
    @Override
    public Long getInAppGlobalShowTimeout() {
        // 300000 ms is five minutes (5 × 60 × 1000).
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
    public Pair<String, Long> getUserId() {
        // A new UUID and timestamp are made on every call, so two consecutive reads return
        // different user IDs, and setUserId has no effect on the result.
        return new Pair<String, Long>("notify_test_" + UUID.randomUUID().toString(), System.currentTimeMillis());
    }

    @Nullable
    @Override
    public Long getLastUserActiveTime() {
        return System.currentTimeMillis();
    }

    @Nullable
    @Override
    public Pair<String, Long> getInstallParams() {
        // Built the same way as getUserId but from a separately generated UUID, so the install ID
        // and the user ID differ.
        return new Pair<String, Long>("notify_test_" + UUID.randomUUID().toString(), System.currentTimeMillis());
    }

    @Nullable
    @Override
    public Long getLastSettingsUpdateServerTime() {
        return System.currentTimeMillis();
    }

    @Override
    public void allowDeviceIdTracking(boolean allow) {

    }

    @Override
    public boolean isFeatureEnabled(@NonNull String s) {
        return false;
    }

    @Override
    public void initialize() {

    }
}
