/*
 * Stands in for NotifyApiSettings when debug instances are created. Setters and markers do
 * nothing, feature checks return false, and the time getters return the current clock. Install and
 * user ids are made fresh on every call, so two calls return different ids.
 */
package ru.pelraro.lanrabex.debug;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Pair;

import java.util.UUID;

import javax.inject.Inject;

import ru.pelraro.lanrabex.api.NotificationScope;
import ru.pelraro.lanrabex.api.NotifyApiSettings;

/**
 * Пустышка для {@link NotifyApiSettings} используемая для дебагных целей
 */
@NotificationScope
public final class NoOpApiSettings implements NotifyApiSettings {

    @Inject
    NoOpApiSettings() {
    }

    @Override
    public void initialize() {
    }

    @Override
    public boolean isFeatureEnabled(@NonNull String instanceUri) {
        return false;
    }

    @Override
    public void allowDeviceIdTracking(boolean allow) {
    }

    @Nullable
    @Override
    public Long getLastSettingsUpdateServerTime() {
        // The time is read on each call, so each request sees a newer value.
        return System.currentTimeMillis();
    }

    @Nullable
    @Override
    public Pair<String, Long> getInstallParams() {
        // Each call gives a new id, the prefix plus a random 36-character UUID, paired with the
        // time of the call; a caller that reads it twice gets two different installs.
        return new Pair<>("notify_test_" + UUID.randomUUID().toString(), System.currentTimeMillis());
    }

    @Nullable
    @Override
    public Long getLastUserActiveTime() {
        return System.currentTimeMillis();
    }

    @Nullable
    @Override
    public Pair<String, Long> getUserId() {
        // Like getInstallParams, this returns a new random id on each call, and setUserId does not
        // change it.
        return new Pair<>("notify_test_" + UUID.randomUUID().toString(), System.currentTimeMillis());
    }

    @Override
    public void setUserId(@Nullable String userId) {
    }

    @Override
    public boolean needToSendInstanceSecret() {
        return false;
    }

    @NonNull
    @Override
    public String getInstanceSecret() {
        return null;
    }

    @NonNull
    @Override
    public Long getInAppGlobalShowTimeout() {
        return null;
    }

    @NonNull
    @Override
    public Long getLastShowInApp() {
        return null;
    }

    @Override
    public void markLastShowInApp() {
    }

    @Override
    public void markLastFetchInApp() {
    }

    @Override
    public boolean shouldFetchInApp() {
        return false;
    }

    @NonNull
    @Override
    public Integer getContentDownloadTimeout() {
        return null;
    }

    @Nullable
    @Override
    public Long getEventsSplitInterval() {
        return null;
    }

    @Nullable
    @Override
    public Integer getMaxEventsPerUpload() {
        return null;
    }

    @Nullable
    @Override
    public Long getUploadEventsTimeout() {
        return null;
    }

    @Override
    public long convertToServerTimeStamp(long time) {
        // Ignores its input and maps every time to 0.
        return 0;
    }

    @Override
    public boolean validateServerTTL(long messageTime, long messageTTL) {
        // Every message fails the TTL check, whatever its times.
        return false;
    }
}
