/*
 * Fixed-answer SettingsPlugin for debug traffic: every feature reads as off, time conversion gives
 * 0, TTL checks fail, and setters do nothing, so no state is kept between calls. Time getters
 * return the current clock, and the install-params and user-id getters make up a new random id on
 * each call.
 */
package ru.pelraro.lanrabex.debug;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Pair;

import java.util.UUID;

import javax.inject.Inject;

import ru.pelraro.lanrabex.api.SettingsPlugin;

public class NotifyDebugApiSettingsImpl implements SettingsPlugin {
    @Inject
    NotifyDebugApiSettingsImpl() {

    }

    public void initialize() {
    }

    @Override
    public boolean isFeatureEnabled(@NonNull final String name) {
        return false;
    }

    @Override
    public long convertToServerTimeStamp(final long stamp) {
        return 0;
    }

    @Override
    public boolean validateServerTTL(final long stamp, final long ttl) {
        // Fails every TTL check, whatever stamp and ttl are.
        return false;
    }

    @Nullable
    @Override
    public Long getLastSettingsUpdateServerTime() {
        // Current device time in milliseconds, so settings always look freshly updated.
        return System.currentTimeMillis();
    }

    @Nullable
    @Override
    public Pair<String, Long> getInstallParams() {
        // Pairs a new "notify_test_" id with the current time in milliseconds; a new UUID on each
        // call means two reads see two different installs.
        Pair<String, Long> params = new Pair<>("notify_test_" + UUID.randomUUID().toString(), System.currentTimeMillis());
        return params;
    }

    @Override
    public void allowDeviceIdTracking(final boolean allow) {

    }

    @Nullable
    @Override
    public Pair<String, Long> getUserId() {
        // Same shape as getInstallParams, and setUserId stores nothing, so the id read here
        // changes on every call.
        return new Pair<>("notify_test_" + UUID.randomUUID().toString(), System.currentTimeMillis());
    }

    @Override
    public void setUserId(@Nullable final String userId) {

    }

    @Nullable
    @Override
    public Long getLastUserActiveTime() {
        return System.currentTimeMillis();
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
        // 300000 ms is five minutes.
        return 300000L;
    }

    @NonNull
    @Override
    public Long getLastShowInApp() {
        // 0 marks an in-app message as never shown, and markLastShowInApp does not change it.
        return 0L;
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
        // 3600000 ms is one hour.
        return 3600000;
    }

    @Nullable
    @Override
    public Long getEventsSplitInterval() {
        // Null gives no value for this limit; the next two getters do the same for their limits.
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
}
