/*
 * Keeps the notify SDK's device-side settings in a KeyValueStorage and keeps them in step with the
 * server through instance requests. initialize() registers this object on the MessageBus for a set
 * of message types. It also schedules repeating alarms for the settings check, push token refresh
 * and in-app fetch, records the first launch and app version changes, and may send an instance
 * request. handleMessage() then reacts to app state, clock, referrer, push token and server result
 * messages. Each place that wants fresh settings takes the same step: if no settings response has
 * been stored yet and this object is under 30 seconds old, the request is deferred through the
 * dispatcher Handler; otherwise an instance request is executed at once. A successful
 * InstanceApiResponse writes the server clock offset, timeouts, limits and feature flags that the
 * getters read back, and clears the pending values it reports as uploaded.
 */
package ru.pelraro.lanrabex.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import dagger.Lazy;
import dagger.internal.DoubleCheck;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Provider;

import app.notify.AppSession;
import app.notify.EventManagerImpl;

import ru.pelraro.lanrabex.requests.ContentApiRequest;
import ru.pelraro.lanrabex.requests.InstanceApiRequest;
import ru.pelraro.lanrabex.requests.NotifyApiRequestBase;
import ru.pelraro.lanrabex.requests.NotifyRequestFactory;
import ru.pelraro.lanrabex.requests.response.InstanceApiResponse;
import ru.pelraro.lanrabex.requests.response.NotifyApiResponseBase;
import ru.pelraro.lanrabex.requests.response.NotifyApiResponseBase.DetailStatus;
import ru.pelraro.lanrabex.requests.response.NotifyApiResponseBase.Status;
import ru.pelraro.notify.core.api.AlarmManager;
import ru.pelraro.notify.core.api.ApiManager;
import ru.pelraro.notify.core.gcm.GcmRegistrar;
import ru.pelraro.notify.core.requests.ActionExecutor;
import ru.pelraro.notify.core.requests.RequestBase;
import ru.pelraro.notify.core.requests.Utils;
import ru.pelraro.notify.core.requests.response.ResponseBase;
import ru.pelraro.notify.core.storage.InstanceData;
import ru.pelraro.notify.core.storage.KeyValueStorage;
import ru.pelraro.notify.core.utils.AlarmReceiver;
import ru.pelraro.notify.core.utils.DebugUtils;
import ru.pelraro.notify.core.utils.FileLog;
import ru.pelraro.notify.core.utils.GCMTokenCheckType;
import ru.pelraro.notify.core.utils.InstallTime;
import ru.pelraro.notify.core.utils.ServerException;
import ru.pelraro.notify.core.utils.components.BusMessageType;
import ru.pelraro.notify.core.utils.components.MessageBus;
import ru.pelraro.notify.core.utils.components.MessageBusUtils;
import ru.pelraro.notify.core.utils.components.MessageHandler;

import static ru.pelraro.notify.core.utils.components.BusMessageType.API_DATE_TIME_CHANGED;
import static ru.pelraro.notify.core.utils.components.BusMessageType.API_RESET;
import static ru.pelraro.notify.core.utils.components.BusMessageType.API_TIME_ZONE_CHANGED;
import static ru.pelraro.notify.core.utils.components.BusMessageType.APP_STATE_TRACKER_ACTIVITY_STARTED;
import static ru.pelraro.notify.core.utils.components.BusMessageType.APP_STATE_TRACKER_STATE_CHANGED;
import static ru.pelraro.notify.core.utils.components.BusMessageType.GCM_NO_GOOGLE_PLAY_SERVICES_INSTALLED;
import static ru.pelraro.notify.core.utils.components.BusMessageType.GCM_REFRESH_TOKEN;
import static ru.pelraro.notify.core.utils.components.BusMessageType.GCM_TOKEN_UPDATED;
import static ru.pelraro.notify.core.utils.components.BusMessageType.GCM_TOKEN_UPDATE_FAILED;
import static ru.pelraro.notify.core.utils.components.BusMessageType.INSTALL_REFERRER_RECEIVED;
import static ru.pelraro.notify.core.utils.components.BusMessageType.NOTIFY_API_CHANGE_USER_ID;
import static ru.pelraro.notify.core.utils.components.BusMessageType.NOTIFY_API_SETTINGS_PERIODIC_UPDATE;
import static ru.pelraro.notify.core.utils.components.BusMessageType.NOTIFY_API_SETTINGS_UPDATE_FIRST_TIME_THROTTLED;
import static ru.pelraro.notify.core.utils.components.BusMessageType.NOTIFY_API_SETTINGS_UPDATE_NOW;
import static ru.pelraro.notify.core.utils.components.BusMessageType.NOTIFY_INAPP_FETCH_DATA;
import static ru.pelraro.notify.core.utils.components.BusMessageType.NOTIFY_INCORRECT_SIGNATURE;
import static ru.pelraro.notify.core.utils.components.BusMessageType.SERVER_ACTION_FAILURE;
import static ru.pelraro.notify.core.utils.components.BusMessageType.SERVER_ACTION_RESULT;

/**
 * Implements MessageHandler so the bus can deliver the types listed in initialize() to
 * handleMessage(). All persistent state lives in the injected storage, so several instances over
 * the same storage would see the same values.
 */
public final class NotifyApiSettingsImpl implements NotifyApiSettings, MessageHandler {

    private static final String TAG = "NotifyApiSettings";

    /**
     * Offset added to device time to get server time, in milliseconds: the server timestamp minus
     * the device clock, measured when the last InstanceApiResponse arrived. It is absent until the
     * first successful response and is removed by API_RESET.
     */
    private static final String NOTIFY_SERVER_DIFF = "notify_server_diff";
    private static final String NOTIFY_UPLOAD_EVENTS_TIMEOUT = "notify_upload_events_timeout";
    private static final String NOTIFY_MAX_EVENTS_PER_UPLOAD = "notify_max_events_per_upload";
    private static final String NOTIFY_EVENT_SPLIT_INTERVAL = "notify_event_split_interval";
    private static final String NOTIFY_CONTENT_TIMEOUT = "notify_content_timeout";
    private static final String NOTIFY_IS_SENT_INSTALL_REFERRER_INFO = "notify_is_sent_install_referrer_info";
    /**
     * A secret generated on the device but not yet confirmed by the server is kept here. It moves
     * to NOTIFY_INSTANCE_SECRET once a response names it as uploaded.
     */
    private static final String NOTIFY_PENDING_INSTANCE_SECRET = "notify_pending_instance_secret";
    private static final String NOTIFY_INSTANCE_SECRET = "notify_instance_secret";
    private static final String NOTIFY_USER_ID = "notify_user_id";
    private static final String NOTIFY_USER_LOGIN_TIME = "notify_user_login_time";
    private static final String NOTIFY_GCM_REGISTRATION_DELAY_AFTER_USERID_DROP = "notify_gcm_registration_delay_after_userid_drop";
    private static final String GCM_TOKEN_CHECK_TYPE = "gcm_token_check_type";
    private static final String NOTIFY_SETTINGS_TIME = "notify_settings_time";
    private static final String NOTIFY_SETTINGS_TIMEOUT = "notify_settings_timeout";
    private static final String NOTIFY_USER_ACTIVE_TIME = "notify_user_active_time";
    private static final String NOTIFY_PENDING_REFERRER = "notify_pending_referrer";
    private static final String NOTIFY_PENDING_INSTALL_TIME = "notify_pending_install_time";
    private static final String NOTIFY_CONFIG_SERVER_TIMESTAMP = "notify_config_server_timestamp";
    private static final String NOTIFY_DEVICE_ID_TRACKING = "notify_device_id_tracking";
    private static final String NOTIFY_REFRESH_PUSH_TOKEN_TIMEOUT = "notify_refresh_push_token_timeout";
    private static final String NOTIFY_INAPP_FORCE_FETCH_TIMEOUT = "notify_inapp_force_fetch_timeout";
    private static final String NOTIFY_INAPP_FETCH_TIMEOUT = "notify_inapp_fetch_timeout";
    private static final String NOTIFY_INAPP_GLOBAL_SHOW_TIMEOUT = "notify_inapp_global_show_timeout";
    private static final String NOTIFY_INAPP_LAST_FETCH = "notify_inapp_last_fetch";
    private static final String NOTIFY_INAPP_LAST_SHOW = "notify_inapp_last_show";
    private static final String NOTIFY_BANNER_LAST_FETCH = "notify_banner_last_fetch";
    private static final String NOTIFY_LAST_APP_VERSION = "notify_last_app_version";
    /**
     * The last token the server confirmed is kept under the first key. The second holds a changed
     * token that was already broadcast and counted but is not yet confirmed, so syncPushToken()
     * does not broadcast it twice.
     */
    private static final String NOTIFY_LAST_SENT_PUSH_TOKEN = "notify_last_sent_push_token";
    private static final String NOTIFY_PENDING_PUSH_TOKEN = "notify_pending_push_token";
    private static final String NOTIFY_NO_GCM_SERVICE_SENT = "notify_no_gcm_service_sent";
    private static final String INSTALL_REFERRER = "install_referrer";
    private static final String NOTIFY_API_PUSH_TOKEN_KEY = "push_token";
    /**
     * Action of the application broadcast that syncPushToken() sends through InstanceData when it
     * sees a new push token. The token goes in the extras under NOTIFY_API_PUSH_TOKEN_KEY.
     */
    private static final String NOTIFY_API_PUSH_TOKEN = "ru.pelraro.lanrabex.push_token";

    private static final String EVENT_INSTANCE_SECRET_GENERATION = "NotifyInstanceSecretGenerate";
    private static final String EVENT_DEVICE_TRACKING = "DeviceTracking";
    private static final String EVENT_APP_FIRST_LAUNCH = "AppFirstLaunch";
    private static final String EVENT_APP_VERSION_CHANGED = "AppVersionChanged";
    private static final String EVENT_INSTALL_REFERRER = "InstallReferrer";
    private static final String EVENT_RESPONSE_ERROR = "ResponseError";
    private static final String EVENT_RESPONSE_HTTP_ERROR = "ResponseHttpError";
    private static final String EVENT_RESPONSE_FAILURE = "ResponseFailure";
    private static final String EVENT_GCM_TOKEN_FAILURE = "GcmTokenFailure";
    private static final String EVENT_GCM_TOKEN_FAILURE_MAX_ATTEMPT = "GcmTokenFailureMaxAttempt";
    private static final String EVENT_GP_SERVICES_NOT_AVAILABLE = "GpServicesNotAvailable";
    private static final String EVENT_PUSH_TOKEN_CHANGED = "PushTokenChanged";

    private static final int DEFAULT_NOTIFY_CONTENT_TIMEOUT = 3600000;
    private static final int DEFAULT_GCM_REGISTRATION_DELAY_AFTER_USER_ID_DROP = 30000;
    private static final int DEFAULT_REFRESH_PUSH_TOKEN_TIMEOUT = 43200000;
    /**
     * The settings values are compared against System.currentTimeMillis() differences, so they are
     * in milliseconds: 86400000 is one day and 43200000 is half a day. MIN_SETTINGS_TIMEOUT is the
     * floor for the first periodic alarm after a restart.
     */
    private static final long DEFAULT_SETTINGS_TIMEOUT = 86400000L;
    private static final long MIN_SETTINGS_TIMEOUT = 43200000L;
    private static final long SETTINGS_CHECK_INTERVAL = 86400000L;
    /**
     * Window after construction, measured from startTimeNanos, in which the first-ever instance
     * request is deferred rather than sent at once.
     */
    private static final long SETTINGS_AFTER_START_DELAY_MS = 30000L;
    private static final long NANOS_IN_MS = 1000000L;
    private static final long DEFAULT_INAPP_FORCE_FETCH_TIMEOUT = 172800000L;
    /**
     * The in-app fetch interval is compared with a millisecond difference in shouldFetchInApp(),
     * so the default is one hour.
     */
    private static final long DEFAULT_INAPP_FETCH_TIMEOUT = 3600000L;
    private static final long DEFAULT_INAPP_SHOW_TIMEOUT = 300000L;

    @NonNull
    private final ApiManager apiManager;

    @NonNull
    private final MessageBus messageBus;

    /**
     * Every read and write goes through get() at the point of use. The storage is therefore only
     * created on first access, not when this object is built.
     */
    @NonNull
    private final Lazy<KeyValueStorage> storage;

    @NonNull
    private final Lazy<InstanceData> instanceData;

    @NonNull
    private final Lazy<AlarmManager> alarmManager;

    @NonNull
    private final Lazy<GcmRegistrar> gcmRegistrar;

    @NonNull
    private final Lazy<NotifyRequestFactory> requestFactory;

    @NonNull
    private final Lazy<EventManager> eventManager;

    @NonNull
    private final Lazy<ActionExecutor> actionExecutor;

    @NonNull
    private final Lazy<Context> context;

    /**
     * Built once from the storage on first use; DoubleCheck makes later get() calls return the
     * same NotifyFeatures. The same instance serves isFeatureEnabled(), setDeviceIdTracking(), the
     * flag updates from server responses and reset() on API_RESET.
     */
    @NonNull
    private final Lazy<NotifyFeatures> features = DoubleCheck.lazy(new Provider<NotifyFeatures>() {
        @Override
        public NotifyFeatures get() {
            return new NotifyFeatures(storage.get());
        }
    });

    /**
     * Captured at construction with the monotonic clock, so the 30 second start-up window is not
     * moved by changes to the wall clock.
     */
    private final long startTimeNanos = System.nanoTime();
    /**
     * Makes the first-launch recording run at most once per object. It can run from either
     * initialize() or the first APP_STATE_TRACKER_ACTIVITY_STARTED, whichever comes first.
     */
    private boolean initialized = false;

    /**
     * Only stores the dependencies; nothing is read or registered until initialize() is called.
     */
    @Inject
    public NotifyApiSettingsImpl(@NonNull MessageBus messageBus,
                          @NonNull ApiManager apiManager,
                          @NonNull Lazy<EventManager> eventManager,
                          @NonNull Lazy<InstanceData> instanceData,
                          @NonNull Lazy<AlarmManager> alarmManager,
                          @NonNull Lazy<ActionExecutor> actionExecutor,
                          @NonNull Lazy<NotifyRequestFactory> requestFactory,
                          @NonNull Lazy<KeyValueStorage> storage,
                          @NonNull Lazy<Context> context,
                          @NonNull Lazy<GcmRegistrar> gcmRegistrar) {
        this.messageBus = messageBus;
        this.apiManager = apiManager;
        this.eventManager = eventManager;
        this.instanceData = instanceData;
        this.actionExecutor = actionExecutor;
        this.requestFactory = requestFactory;
        this.storage = storage;
        this.alarmManager = alarmManager;
        this.gcmRegistrar = gcmRegistrar;
        this.context = context;
    }

    /**
     * A negative timestamp or TTL fails. A zero in either one means no check is asked for, so the
     * result is true. Otherwise the server timestamp's age on the device clock must be below the
     * TTL.
     */
    @Override
    public boolean validateServerTTL(long serverTimestamp, long serverTTL) {
        if (serverTimestamp < 0 || serverTTL < 0) {
            return false;
        }

        if (serverTimestamp == 0 || serverTTL == 0) {
            return true;
        }

        // Example: a stored offset of 5000, a serverTimestamp of 1000005000 and a device now of
        // 1000002000 give an age of 2000 ms. A TTL of 3000 passes and a TTL of 1500 fails.
        Long serverTimestampInDeviceTime = convertServerTimestampInDeviceTime(serverTimestamp);
        return serverTimestampInDeviceTime != null && serverTimestampInDeviceTime < serverTTL;
    }

    /**
     * Until the first successful response stores NOTIFY_SERVER_DIFF, the device timestamp is
     * returned unchanged. After that the offset is added, so an offset of 5000 turns 1000000000
     * into 1000005000.
     */
    @Override
    public long convertToServerTimeStamp(long timestamp) {
        KeyValueStorage storage = this.storage.get();
        Long diff = storage.getLongValue(NOTIFY_SERVER_DIFF, null);
        if (diff == null) {
            return timestamp;
        }
        return timestamp + diff;
    }

    /**
     * Returns how many milliseconds ago, by the device clock, the given server timestamp was.
     * Subtracting the offset maps it onto device time first. Without a stored offset the two
     * clocks are taken as equal.
     */
    @Nullable
    private Long convertServerTimestampInDeviceTime(final long serverTimestamp) {
        if (serverTimestamp <= 0) {
            return null;
        }
        KeyValueStorage storage = this.storage.get();
        Long diff = storage.getLongValue(NOTIFY_SERVER_DIFF, null);
        long now = System.currentTimeMillis();
        if (diff == null) {
            return now - serverTimestamp;
        }
        return now - (serverTimestamp - diff);
    }

    @Override
    @Nullable
    public Long getUploadEventsTimeout() {
        KeyValueStorage storage = this.storage.get();
        return storage.getLongValue(NOTIFY_UPLOAD_EVENTS_TIMEOUT, null);
    }

    @Override
    @Nullable
    public Integer getMaxEventsPerUpload() {
        KeyValueStorage storage = this.storage.get();
        return storage.getIntegerValue(NOTIFY_MAX_EVENTS_PER_UPLOAD, null);
    }

    @Override
    @Nullable
    public Long getEventsSplitInterval() {
        KeyValueStorage storage = this.storage.get();
        return storage.getLongValue(NOTIFY_EVENT_SPLIT_INTERVAL, null);
    }

    /**
     * The default is passed to the storage and checked again afterwards, so a stored null still
     * yields DEFAULT_NOTIFY_CONTENT_TIMEOUT. The result is therefore never null, as the annotation
     * promises.
     */
    @Override
    @NonNull
    public Integer getContentDownloadTimeout() {
        KeyValueStorage storage = this.storage.get();
        Integer result = storage.getIntegerValue(NOTIFY_CONTENT_TIMEOUT, DEFAULT_NOTIFY_CONTENT_TIMEOUT);
        return result == null ? DEFAULT_NOTIFY_CONTENT_TIMEOUT : result;
    }

    /**
     * The flag is stored as the string "true". An absent or empty value reads as false, and any
     * other text goes through Boolean.parseBoolean.
     */
    @Override
    public boolean isSentInstallReferrerInfo() {
        String rawValue = storage.get().getValue(NOTIFY_IS_SENT_INSTALL_REFERRER_INFO);
        return TextUtils.isEmpty(rawValue) ? false : Boolean.parseBoolean(rawValue);
    }

    @Override
    public void markSentInstallReferrerInfo() {
        storage.get().putValue(NOTIFY_IS_SENT_INSTALL_REFERRER_INFO, Boolean.toString(true))
                     .commit();
    }

    /**
     * The pending secret is preferred over the confirmed one, so a freshly generated secret is
     * used in requests until the server confirms it.
     */
    @Override
    @NonNull
    public String getInstanceSecret() {
        String instanceSecret = storage.get().getValue(NOTIFY_PENDING_INSTANCE_SECRET);
        if (instanceSecret == null) {
            instanceSecret = storage.get().getValue(NOTIFY_INSTANCE_SECRET);
        }
        // When neither key holds a value, a random UUID becomes the pending secret. The confirmed
        // key is removed as well, so needToSendInstanceSecret() reports true until a response
        // confirms the new value.
        if (instanceSecret == null) {
            String newSecret = UUID.randomUUID().toString();
            storage.get()
                    .removeValue(NOTIFY_INSTANCE_SECRET)
                    .putValue(NOTIFY_PENDING_INSTANCE_SECRET, newSecret)
                    .commit();
            FileLog.d(TAG, "Generated new instance secret");
            eventManager.get().collectEvent(EVENT_INSTANCE_SECRET_GENERATION, null, null, null, 1);
            instanceSecret = newSecret;
        }
        return instanceSecret;
    }

    /**
     * Stores the user id together with a login time in server time. It then schedules a one-time
     * push token refresh and asks for fresh settings.
     */
    @Override
    public void setUserId(@Nullable String userId) {
        final KeyValueStorage storage = this.storage.get();
        String oldUserId = storage.getValue(NOTIFY_USER_ID);
        // TextUtils.equals treats two nulls as equal, so repeated sign-outs with null stop here.
        // An empty string against a stored null is not equal, so it goes on and clears the already
        // absent keys.
        if (TextUtils.equals(oldUserId, userId)) {
            FileLog.v(TAG, "User id is equal to the previous one");
            return;
        }

        FileLog.d(TAG, "User id changed from %s to %s", oldUserId, userId);
        // Shares this lock with getUserIdWithTime(), so readers never see a new id paired with an old
        // login time.
        synchronized (this) {
            if (TextUtils.isEmpty(userId)) {
                storage.removeValue(NOTIFY_USER_ID)
                        .removeValue(NOTIFY_USER_LOGIN_TIME);
            } else {
                // The login time is kept in server time, so it uses the offset from the last
                // response, or device time if no response has arrived yet.
                storage.putValue(NOTIFY_USER_ID, userId)
                        .putValue(NOTIFY_USER_LOGIN_TIME, convertToServerTimeStamp(System.currentTimeMillis()));
            }
        }
        // A stored server value replaces the default delay of 30000 before the one-time
        // GCM_REFRESH_TOKEN alarm set just below.
        Integer timeout = this.storage.get().getIntegerValue(NOTIFY_GCM_REGISTRATION_DELAY_AFTER_USERID_DROP, null);
        if (timeout == null) {
            timeout = DEFAULT_GCM_REGISTRATION_DELAY_AFTER_USER_ID_DROP;
        }
        // The bus message carries the old id first and the new id second, so listeners can tell a
        // sign-in from a sign-out or a switch.
        messageBus.post(MessageBusUtils.createMultipleArgs(NOTIFY_API_CHANGE_USER_ID, new Object[]{oldUserId, userId}));
        alarmManager.get()
                .createBuilder()
                .setAction(GCM_REFRESH_TOKEN.name())
                .putExtra(GCM_TOKEN_CHECK_TYPE, GCMTokenCheckType.ONCE.name())
                .setTimeout(timeout)
                .disableRandomShift()
                .setUp();
        // Flushes the user id and login time written inside the synchronized block above, using
        // the same storage instance.
        storage.commitSync();

        // before the first settings check, requests are throttled for a short time after start
        if (storage.getLongValue(NOTIFY_SETTINGS_TIME, null) == null) {
            // Example: if this object was built 12000 ms ago, the delay is 18000 ms, so the
            // deferred request goes out about 30 seconds after start. The check for a value above
            // 0 sends at once when no whole millisecond has passed yet.
            long initializationDurationMs = (System.nanoTime() - startTimeNanos) / NANOS_IN_MS;
            if (initializationDurationMs > 0 && initializationDurationMs <= SETTINGS_AFTER_START_DELAY_MS) {
                long delay = SETTINGS_AFTER_START_DELAY_MS - initializationDurationMs;
                FileLog.d(TAG, "update settings will be executed after %s delay", delay);
                final Handler dispatcher = apiManager.getDispatcher();
                // Removing any queued message of this type first keeps at most one deferred
                // request pending, however many triggers arrive during the start-up window.
                dispatcher.removeMessages(NOTIFY_API_SETTINGS_UPDATE_FIRST_TIME_THROTTLED.ordinal());
                dispatcher.sendEmptyMessageDelayed(NOTIFY_API_SETTINGS_UPDATE_FIRST_TIME_THROTTLED.ordinal(), delay);
            } else {
                // Past the start-up window the first request is no longer deferred and goes out
                // immediately.
                Utils.safeExecute(TAG, actionExecutor.get(), requestFactory.get().createInstanceRequest());
            }
        } else {
            // Once a settings response has been stored, requests are never deferred.
            Utils.safeExecute(TAG, actionExecutor.get(), requestFactory.get().createInstanceRequest());
        }
    }

    /**
     * Returns null when no user id is stored or it is empty. The login time inside the pair can be
     * null if the id was stored without one.
     */
    @Override
    @Nullable
    public Pair<String, Long> getUserIdWithTime() {
        synchronized (this) {
            KeyValueStorage storage = this.storage.get();
            String userId = storage.getValue(NOTIFY_USER_ID);
            if (TextUtils.isEmpty(userId)) {
                return null;
            }
            Long loginTime = storage.getLongValue(NOTIFY_USER_LOGIN_TIME, null);
            return new Pair<>(userId, loginTime);
        }
    }

    @Override
    @Nullable
    public Long getLastUserActiveTime() {
        KeyValueStorage storage = this.storage.get();
        return storage.getLongValue(NOTIFY_USER_ACTIVE_TIME, null);
    }

    /**
     * Returns a pair when either a pending referrer or a pending install time exists. Either side
     * may be null. Both are cleared by a successful response only if they match what that request
     * uploaded.
     */
    @Override
    @Nullable
    public Pair<String, Long> getInstallParams() {
        KeyValueStorage storage = this.storage.get();
        String installReferrer = storage.getValue(NOTIFY_PENDING_REFERRER);
        Long installTime = storage.getLongValue(NOTIFY_PENDING_INSTALL_TIME, null);
        if (installReferrer == null && installTime == null) {
            return null;
        }
        return new Pair<>(installReferrer, installTime);
    }

    @Override
    @Nullable
    public Long getLastSettingsUpdateServerTime() {
        KeyValueStorage storage = this.storage.get();
        return storage.getLongValue(NOTIFY_CONFIG_SERVER_TIMESTAMP, null);
    }

    /**
     * The event value is the new flag. commitSync runs right after set() so the storage is flushed
     * before the event is collected.
     */
    @Override
    public void setDeviceIdTracking(boolean allow) {
        this.features.get().set(NOTIFY_DEVICE_ID_TRACKING, allow);
        storage.get().commitSync();
        eventManager.get().collectEvent(EVENT_DEVICE_TRACKING, allow, null, null, 3);
        FileLog.v(TAG, "Allow to track device ids: %s", allow);
    }

    @Override
    public boolean isFeatureEnabled(@NonNull String featureName) {
        return this.features.get().isEnabled(featureName);
    }

    /**
     * Must run once before the bus delivers anything: it registers every message type that
     * handleMessage() acts on, including API_RESET and the deferred first-request type.
     */
    @Override
    public void initialize() {
        messageBus.register(Arrays.asList(
                APP_STATE_TRACKER_STATE_CHANGED,
                APP_STATE_TRACKER_ACTIVITY_STARTED,
                API_DATE_TIME_CHANGED,
                API_TIME_ZONE_CHANGED,
                INSTALL_REFERRER_RECEIVED,
                NOTIFY_API_SETTINGS_PERIODIC_UPDATE,
                NOTIFY_API_SETTINGS_UPDATE_NOW,
                NOTIFY_API_SETTINGS_UPDATE_FIRST_TIME_THROTTLED,
                SERVER_ACTION_RESULT,
                SERVER_ACTION_FAILURE,
                GCM_TOKEN_UPDATED,
                GCM_TOKEN_UPDATE_FAILED,
                GCM_NO_GOOGLE_PLAY_SERVICES_INSTALLED,
                API_RESET), this);

        // The periodic settings alarm repeats. Its first interval is derived below from the server
        // timeout and the time already spent since the last check.
        AlarmReceiver.AlarmBuilder builder = this.alarmManager.get().createBuilder()
                .setAction(NOTIFY_API_SETTINGS_PERIODIC_UPDATE.name())
                .setRepeating(true);

        Long timeout = storage.get().getLongValue(NOTIFY_SETTINGS_TIMEOUT, null);
        // Example: a stored timeout of 86400000 with 30000000 elapsed leaves 56400000, which is
        // used. With 60000000 elapsed the remainder of 26400000 is raised to 43200000. If elapsed
        // is null, zero or at least the timeout, the full stored timeout is kept.
        if (timeout != null && timeout > 0) {
            Long elapsed = elapsedTimeSinceLastSettings();
            if (elapsed != null && elapsed > 0 && timeout > elapsed) {
                long timeWithoutSendingSettings = timeout - elapsed;
                if (timeWithoutSendingSettings > MIN_SETTINGS_TIMEOUT) {
                    timeout = timeWithoutSendingSettings;
                } else {
                    timeout = MIN_SETTINGS_TIMEOUT;
                }
            }
            FileLog.d(TAG, "timeout for the next settings check %d", timeout);
        } else {
            timeout = DEFAULT_SETTINGS_TIMEOUT;
            FileLog.d(TAG, "use default timeout for settings check");
        }
        builder.setTimeout(timeout).setUp();

        // The push token refresh and in-app fetch alarms take their intervals from the values a
        // response stored, falling back to the defaults before the first response.
        final AlarmManager manager = alarmManager.get();
        manager.createBuilder()
               .setAction(GCM_REFRESH_TOKEN.name())
               .putExtra(GCM_TOKEN_CHECK_TYPE, GCMTokenCheckType.PERIODIC.name())
               .setRepeating(true)
               .setTimeout(storage.get().getIntegerValue(NOTIFY_REFRESH_PUSH_TOKEN_TIMEOUT, DEFAULT_REFRESH_PUSH_TOKEN_TIMEOUT))
               .setUp();

        manager.createBuilder()
               .setAction(NOTIFY_INAPP_FETCH_DATA.name())
               .setRepeating(true)
               .setTimeout(storage.get().getLongValue(NOTIFY_INAPP_FORCE_FETCH_TIMEOUT, DEFAULT_INAPP_FORCE_FETCH_TIMEOUT))
               .setUp();

        // Read before the condition below because the same value also allows a request when the
        // app is not registered for push.
        Pair<String, Long> installParams = getInstallParams();
        Long elapsed = elapsedTimeSinceLastSettings();
        FileLog.d(TAG, "elapsed time since the last settings check %s", elapsed);
        // A check is due when settings were never fetched, the clock went back since the last
        // check, or a day or more has passed.
        boolean needToCheck = elapsed == null || elapsed >= SETTINGS_CHECK_INTERVAL;

        // The || chain short-circuits, so syncPushToken() only runs when no check is due. When it
        // runs, it may broadcast a new token and store it as pending. A request also needs push
        // registration or pending install params.
        if ((needToCheck || syncPushToken() || needToSendInstanceSecret() || installParams != null) &&
            (gcmRegistrar.get().isRegistered() || installParams != null)) {
            if (storage.get().getLongValue(NOTIFY_SETTINGS_TIME, null) == null) {
                long initializationDurationMs = (System.nanoTime() - startTimeNanos) / NANOS_IN_MS;
                if (initializationDurationMs > 0 && initializationDurationMs <= SETTINGS_AFTER_START_DELAY_MS) {
                    long delay = SETTINGS_AFTER_START_DELAY_MS - initializationDurationMs;
                    FileLog.d(TAG, "update settings will be executed after %s delay", delay);
                    final Handler dispatcher = apiManager.getDispatcher();
                    dispatcher.removeMessages(NOTIFY_API_SETTINGS_UPDATE_FIRST_TIME_THROTTLED.ordinal());
                    dispatcher.sendEmptyMessageDelayed(NOTIFY_API_SETTINGS_UPDATE_FIRST_TIME_THROTTLED.ordinal(), delay);
                } else {
                    Utils.safeExecute(TAG, actionExecutor.get(), requestFactory.get().createInstanceRequest());
                }
            } else {
                Utils.safeExecute(TAG, actionExecutor.get(), requestFactory.get().createInstanceRequest());
            }
        }

        // First-launch handling, shared with the APP_STATE_TRACKER_ACTIVITY_STARTED case. A
        // missing active time means this install has not yet recorded its first launch, and
        // API_RESET removes that time too.
        if (!initialized) {
            initialized = true;
            final KeyValueStorage storage = this.storage.get();
            if (storage.getLongValue(NOTIFY_USER_ACTIVE_TIME, null) == null) {
                long nowTimestamp = System.currentTimeMillis();
                InstallTime installTime = ru.pelraro.notify.core.utils.Utils.getInstallTime(context.get(), nowTimestamp);
                EventManager currentEventManager = eventManager.get();
                // Only EventManagerImpl can date the event at the install timestamp. Any other
                // manager gets a plain event, and DebugUtils.safeThrow is called as well.
                if (currentEventManager instanceof EventManagerImpl) {
                    ((EventManagerImpl) currentEventManager).collectEventAt(EVENT_APP_FIRST_LAUNCH,
                            installTime.getInstallType(), installTime.getInstallTimestamp());
                } else {
                    currentEventManager.collectEvent(EVENT_APP_FIRST_LAUNCH, installTime.getInstallType(), null, null, 1);
                    DebugUtils.safeThrow(TAG, new RuntimeException(), "Not support custom event manager for send event with timestamp");
                }
                storage.putValue(NOTIFY_USER_ACTIVE_TIME, convertToServerTimeStamp(System.currentTimeMillis()));
                // The install time is stored in server time as pending, so getInstallParams()
                // offers it to the next instance request until a response confirms it.
                storage.putValue(NOTIFY_PENDING_INSTALL_TIME, convertToServerTimeStamp(installTime.getInstallTimestamp()));
                storage.commit();
            }
        }

        final KeyValueStorage storage = this.storage.get();
        // The version is stored as text. A first run with no stored version only saves it; a
        // different stored version also records AppVersionChanged with the old version as its
        // value.
        String lastVersion = storage.getValue(NOTIFY_LAST_APP_VERSION);
        String actualVersion = String.valueOf(ru.pelraro.notify.core.utils.Utils.getAppVersion(context.get()));

        boolean needToUpdateVersion = true;
        if (!TextUtils.isEmpty(lastVersion)) {
            needToUpdateVersion = !TextUtils.equals(lastVersion, actualVersion);
            if (needToUpdateVersion) {
                this.eventManager.get().collectEvent(EVENT_APP_VERSION_CHANGED, lastVersion, null, null, 1);
            }
        }
        if (needToUpdateVersion) {
            FileLog.v(TAG, "App version changed from %s to %s", lastVersion, actualVersion);
            storage.putValue(NOTIFY_LAST_APP_VERSION, actualVersion);
            storage.commit();
        }
    }

    /**
     * Returns true when the message was acted on and false when its type or content is not handled
     * here. Example: an OK result that is not an InstanceApiResponse, or a date change with less
     * than a day since the last check, returns false.
     */
    @Override
    public boolean handleMessage(@NonNull Message message) {
        BusMessageType busMessageType = MessageBusUtils.getType(message, TAG);
        switch (busMessageType) {
            // Same first-launch recording as in initialize(). The initialized flag lets it run
            // only for whichever of the two comes first.
            case APP_STATE_TRACKER_ACTIVITY_STARTED: {
                if (!initialized) {
                    initialized = true;
                    final KeyValueStorage storage = this.storage.get();
                    if (storage.getLongValue(NOTIFY_USER_ACTIVE_TIME, null) == null) {
                        long nowTimestamp = System.currentTimeMillis();
                        InstallTime installTime = ru.pelraro.notify.core.utils.Utils.getInstallTime(context.get(), nowTimestamp);
                        EventManager currentEventManager = eventManager.get();
                        if (currentEventManager instanceof EventManagerImpl) {
                            ((EventManagerImpl) currentEventManager).collectEventAt(EVENT_APP_FIRST_LAUNCH,
                                    installTime.getInstallType(), installTime.getInstallTimestamp());
                        } else {
                            currentEventManager.collectEvent(EVENT_APP_FIRST_LAUNCH, installTime.getInstallType(), null, null, 1);
                            DebugUtils.safeThrow(TAG, new RuntimeException(), "Not support custom event manager for send event with timestamp");
                        }
                        storage.putValue(NOTIFY_USER_ACTIVE_TIME, convertToServerTimeStamp(System.currentTimeMillis()));
                        storage.putValue(NOTIFY_PENDING_INSTALL_TIME, convertToServerTimeStamp(installTime.getInstallTimestamp()));
                        storage.commit();
                    }
                }
                return true;
            }
            // Only a move to the foreground updates the last active time, stored in server time.
            case APP_STATE_TRACKER_STATE_CHANGED: {
                AppSession session = MessageBusUtils.getArg(message, AppSession.class);
                if (session.foreground) {
                    storage.get()
                            .putValue(NOTIFY_USER_ACTIVE_TIME, convertToServerTimeStamp(System.currentTimeMillis()))
                            .commit();
                }
                return true;
            }
            // The InstallReferrer event is collected even for an empty referrer. An empty one is
            // not stored and returns false. Otherwise it is committed synchronously as pending
            // before a request is asked for, so that request can include it.
            case INSTALL_REFERRER_RECEIVED: {
                Bundle referrerInfo = MessageBusUtils.getArg(message, Bundle.class);
                String referer = referrerInfo.getString(INSTALL_REFERRER);
                eventManager.get().collectEvent(EVENT_INSTALL_REFERRER, referer, null, null, 1);
                if (TextUtils.isEmpty(referer)) {
                    return false;
                }
                storage.get().putValue(NOTIFY_PENDING_REFERRER, referer).commitSync();
                if (storage.get().getLongValue(NOTIFY_SETTINGS_TIME, null) == null) {
                    long initializationDurationMs = (System.nanoTime() - startTimeNanos) / NANOS_IN_MS;
                    if (initializationDurationMs > 0 && initializationDurationMs <= SETTINGS_AFTER_START_DELAY_MS) {
                        long delay = SETTINGS_AFTER_START_DELAY_MS - initializationDurationMs;
                        FileLog.d(TAG, "update settings will be executed after %s delay", delay);
                        final Handler dispatcher = apiManager.getDispatcher();
                        dispatcher.removeMessages(NOTIFY_API_SETTINGS_UPDATE_FIRST_TIME_THROTTLED.ordinal());
                        dispatcher.sendEmptyMessageDelayed(NOTIFY_API_SETTINGS_UPDATE_FIRST_TIME_THROTTLED.ordinal(), delay);
                    } else {
                        Utils.safeExecute(TAG, actionExecutor.get(), requestFactory.get().createInstanceRequest());
                    }
                } else {
                    Utils.safeExecute(TAG, actionExecutor.get(), requestFactory.get().createInstanceRequest());
                }
                return true;
            }
            // A device clock change triggers a request only when a check is already due by the
            // same rule as in initialize(). A clock moved back past the last check makes the
            // elapsed time null, which counts as due.
            case API_DATE_TIME_CHANGED: {
                Long elapsed = elapsedTimeSinceLastSettings();
                FileLog.d(TAG, "elapsed time since the last settings check %s", elapsed);
                boolean needToCheck = elapsed == null || elapsed >= SETTINGS_CHECK_INTERVAL;
                if (needToCheck) {
                    if (storage.get().getLongValue(NOTIFY_SETTINGS_TIME, null) == null) {
                        long initializationDurationMs = (System.nanoTime() - startTimeNanos) / NANOS_IN_MS;
                        if (initializationDurationMs > 0 && initializationDurationMs <= SETTINGS_AFTER_START_DELAY_MS) {
                            long delay = SETTINGS_AFTER_START_DELAY_MS - initializationDurationMs;
                            FileLog.d(TAG, "update settings will be executed after %s delay", delay);
                            final Handler dispatcher = apiManager.getDispatcher();
                            dispatcher.removeMessages(NOTIFY_API_SETTINGS_UPDATE_FIRST_TIME_THROTTLED.ordinal());
                            dispatcher.sendEmptyMessageDelayed(NOTIFY_API_SETTINGS_UPDATE_FIRST_TIME_THROTTLED.ordinal(), delay);
                        } else {
                            Utils.safeExecute(TAG, actionExecutor.get(), requestFactory.get().createInstanceRequest());
                        }
                    } else {
                        Utils.safeExecute(TAG, actionExecutor.get(), requestFactory.get().createInstanceRequest());
                    }
                    return true;
                }
                return false;
            }
            // A time zone change and an explicit update request both ask for settings
            // unconditionally, subject only to the start-up deferral.
            case API_TIME_ZONE_CHANGED:
            case NOTIFY_API_SETTINGS_UPDATE_NOW:
                if (storage.get().getLongValue(NOTIFY_SETTINGS_TIME, null) == null) {
                    long initializationDurationMs = (System.nanoTime() - startTimeNanos) / NANOS_IN_MS;
                    if (initializationDurationMs > 0 && initializationDurationMs <= SETTINGS_AFTER_START_DELAY_MS) {
                        long delay = SETTINGS_AFTER_START_DELAY_MS - initializationDurationMs;
                        FileLog.d(TAG, "update settings will be executed after %s delay", delay);
                        final Handler dispatcher = apiManager.getDispatcher();
                        dispatcher.removeMessages(NOTIFY_API_SETTINGS_UPDATE_FIRST_TIME_THROTTLED.ordinal());
                        dispatcher.sendEmptyMessageDelayed(NOTIFY_API_SETTINGS_UPDATE_FIRST_TIME_THROTTLED.ordinal(), delay);
                    } else {
                        Utils.safeExecute(TAG, actionExecutor.get(), requestFactory.get().createInstanceRequest());
                    }
                } else {
                    Utils.safeExecute(TAG, actionExecutor.get(), requestFactory.get().createInstanceRequest());
                }
                return true;
            // The repeating alarm can fire more often than a day apart, so the elapsed-time rule
            // is applied again here. The case returns true whether or not a request was made.
            case NOTIFY_API_SETTINGS_PERIODIC_UPDATE: {
                Long elapsed = elapsedTimeSinceLastSettings();
                FileLog.d(TAG, "elapsed time since the last settings check %s", elapsed);
                boolean needToCheck = elapsed == null || elapsed >= SETTINGS_CHECK_INTERVAL;
                if (needToCheck) {
                    if (storage.get().getLongValue(NOTIFY_SETTINGS_TIME, null) == null) {
                        long initializationDurationMs = (System.nanoTime() - startTimeNanos) / NANOS_IN_MS;
                        if (initializationDurationMs > 0 && initializationDurationMs <= SETTINGS_AFTER_START_DELAY_MS) {
                            long delay = SETTINGS_AFTER_START_DELAY_MS - initializationDurationMs;
                            FileLog.d(TAG, "update settings will be executed after %s delay", delay);
                            final Handler dispatcher = apiManager.getDispatcher();
                            dispatcher.removeMessages(NOTIFY_API_SETTINGS_UPDATE_FIRST_TIME_THROTTLED.ordinal());
                            dispatcher.sendEmptyMessageDelayed(NOTIFY_API_SETTINGS_UPDATE_FIRST_TIME_THROTTLED.ordinal(), delay);
                        } else {
                            Utils.safeExecute(TAG, actionExecutor.get(), requestFactory.get().createInstanceRequest());
                        }
                    } else {
                        Utils.safeExecute(TAG, actionExecutor.get(), requestFactory.get().createInstanceRequest());
                    }
                }
                return true;
            }
            // Delivered when the deferred start-up request comes due. It runs the same decision
            // again: if it arrives while the object is still within the window, it queues itself
            // for the remaining time; otherwise it sends the request.
            case NOTIFY_API_SETTINGS_UPDATE_FIRST_TIME_THROTTLED:
                if (storage.get().getLongValue(NOTIFY_SETTINGS_TIME, null) == null) {
                    long initializationDurationMs = (System.nanoTime() - startTimeNanos) / NANOS_IN_MS;
                    if (initializationDurationMs > 0 && initializationDurationMs <= SETTINGS_AFTER_START_DELAY_MS) {
                        long delay = SETTINGS_AFTER_START_DELAY_MS - initializationDurationMs;
                        FileLog.d(TAG, "update settings will be executed after %s delay", delay);
                        final Handler dispatcher = apiManager.getDispatcher();
                        dispatcher.removeMessages(NOTIFY_API_SETTINGS_UPDATE_FIRST_TIME_THROTTLED.ordinal());
                        dispatcher.sendEmptyMessageDelayed(NOTIFY_API_SETTINGS_UPDATE_FIRST_TIME_THROTTLED.ordinal(), delay);
                    } else {
                        Utils.safeExecute(TAG, actionExecutor.get(), requestFactory.get().createInstanceRequest());
                    }
                } else {
                    Utils.safeExecute(TAG, actionExecutor.get(), requestFactory.get().createInstanceRequest());
                }
                return true;
            // A request follows only when syncPushToken() finds a non-empty token that differs
            // from the last one the server confirmed.
            case GCM_TOKEN_UPDATED:
                if (syncPushToken()) {
                    if (storage.get().getLongValue(NOTIFY_SETTINGS_TIME, null) == null) {
                        long initializationDurationMs = (System.nanoTime() - startTimeNanos) / NANOS_IN_MS;
                        if (initializationDurationMs > 0 && initializationDurationMs <= SETTINGS_AFTER_START_DELAY_MS) {
                            long delay = SETTINGS_AFTER_START_DELAY_MS - initializationDurationMs;
                            FileLog.d(TAG, "update settings will be executed after %s delay", delay);
                            final Handler dispatcher = apiManager.getDispatcher();
                            dispatcher.removeMessages(NOTIFY_API_SETTINGS_UPDATE_FIRST_TIME_THROTTLED.ordinal());
                            dispatcher.sendEmptyMessageDelayed(NOTIFY_API_SETTINGS_UPDATE_FIRST_TIME_THROTTLED.ordinal(), delay);
                        } else {
                            Utils.safeExecute(TAG, actionExecutor.get(), requestFactory.get().createInstanceRequest());
                        }
                    } else {
                        Utils.safeExecute(TAG, actionExecutor.get(), requestFactory.get().createInstanceRequest());
                    }
                }
                return true;
            // An OK InstanceApiResponse writes every server-provided setting with a single
            // commitSync at the end. A failed response may ask for a new request or regenerate the
            // instance secret.
            case SERVER_ACTION_RESULT: {
                final ResponseBase result = MessageBusUtils.getArg(message, ResponseBase.class);
                if (result.isOk()) {
                    FileLog.d(TAG, "Server action (%s) result: %s", result.getOwner().getId(), result);
                    if (!(result instanceof InstanceApiResponse)) {
                        return false;
                    }
                    InstanceApiResponse response = (InstanceApiResponse) result;
                    KeyValueStorage storage = this.storage.get();
                    Long serverTimestamp = response.getServerTimestamp();
                    if (serverTimestamp != null) {
                        storage.putValue(NOTIFY_CONFIG_SERVER_TIMESTAMP, serverTimestamp);
                    }
                    // The owner request is cast to InstanceApiRequest so the install params it
                    // actually sent can be compared with what is stored now.
                    Pair<String, Long> installParamsInfo = ((InstanceApiRequest) response.getOwner()).getUploadedInstallParams();
                    if (installParamsInfo != null) {
                        String currentRef = storage.getValue(NOTIFY_PENDING_REFERRER);
                        // Pending values are removed only when they equal what was uploaded. A
                        // referrer or install time that changed while the request was in flight
                        // stays pending for the next request.
                        if (installParamsInfo.first != null && currentRef != null && TextUtils.equals(installParamsInfo.first, currentRef)) {
                            storage.removeValue(NOTIFY_PENDING_REFERRER);
                        }
                        Long currentInstallTime = storage.getLongValue(NOTIFY_PENDING_INSTALL_TIME, null);
                        if (currentInstallTime != null && installParamsInfo.second != null &&
                            currentInstallTime.longValue() == installParamsInfo.second.longValue()) {
                            storage.removeValue(NOTIFY_PENDING_INSTALL_TIME);
                        }
                    }
                    // The uploaded token becomes the last sent one and the pending copy is
                    // dropped, so syncPushToken() returns false until the registrar reports
                    // another token.
                    String uploadedPushToken = response.getOwner().getUploadedPushToken();
                    if (!TextUtils.isEmpty(uploadedPushToken)) {
                        storage.putValue(NOTIFY_LAST_SENT_PUSH_TOKEN, uploadedPushToken).removeValue(NOTIFY_PENDING_PUSH_TOKEN);
                    }
                    // Stored in device time, not server time, because
                    // elapsedTimeSinceLastSettings() compares it with System.currentTimeMillis().
                    // Its presence also ends the start-up deferral for later requests.
                    storage.putValue(NOTIFY_SETTINGS_TIME, System.currentTimeMillis());

                    // Confirms the secret the request carried, so needToSendInstanceSecret() turns
                    // false and getInstanceSecret() falls back to this value once the pending key
                    // is gone.
                    String instanceSecret = response.getOwner().getUploadedInstanceSecret();
                    if (!TextUtils.isEmpty(instanceSecret)) {
                        storage.putValue(NOTIFY_INSTANCE_SECRET, instanceSecret)
                                .removeValue(NOTIFY_PENDING_INSTANCE_SECRET);
                    }
                    // A positive timeout reschedules the periodic settings alarm at once and is
                    // stored so that initialize() can compute the first interval after a restart.
                    Long timeout = response.getUpdateTimeout();
                    if (timeout != null && timeout > 0) {
                        alarmManager.get()
                                .createBuilder()
                                .setAction(NOTIFY_API_SETTINGS_PERIODIC_UPDATE.name())
                                .setRepeating(true)
                                .setTimeout(timeout)
                                .setUp();
                        storage.putValue(NOTIFY_SETTINGS_TIMEOUT, timeout.longValue());
                    }
                    // These delays are taken whenever present, with no check that they are
                    // positive. They feed the one-time refresh in setUserId() and the repeating
                    // refresh alarm in initialize().
                    Integer delay = response.getGcmDelayAfterSignOut();
                    if (delay != null) {
                        storage.putValue(NOTIFY_GCM_REGISTRATION_DELAY_AFTER_USERID_DROP, delay.intValue());
                    }
                    delay = response.getRefreshPushTokenTimeout();
                    if (delay != null) {
                        storage.putValue(NOTIFY_REFRESH_PUSH_TOKEN_TIMEOUT, delay.intValue());
                    }
                    // Example: a server time of 1000005000 received at device time 1000000000
                    // stores an offset of 5000, which convertToServerTimeStamp() then adds. A zero
                    // or negative server time leaves the old offset and is logged.
                    Long serverTime = response.getServerTimestamp();
                    if (serverTime != null) {
                        boolean updated = false;
                        if (serverTime > 0) {
                            long diff = serverTime - System.currentTimeMillis();
                            this.storage.get().putValue(NOTIFY_SERVER_DIFF, diff);
                            updated = true;
                        }
                        if (!updated) {
                            FileLog.e(TAG, "Failed to set server time: %s", serverTime);
                        }
                    }
                    delay = response.getNotifyContentTimeout();
                    if (delay != null) {
                        storage.putValue(NOTIFY_CONTENT_TIMEOUT, delay.intValue());
                    }
                    // Every feature flag is overwritten from the response on each successful
                    // check, so a flag missing from the server side follows whatever value the
                    // response getter returns.
                    NotifyFeatures features = this.features.get();
                    features.set("notify_upload_events", response.uploadEvents());
                    features.set("notify_save_events", response.savePermanentEvents());
                    features.set("notify_use_aggregation", response.useAggregation());
                    features.set("notify_keep_toast", response.useKeepToast());
                    features.set("notify_keep_activity", response.useKeepActivity());
                    features.set("notify_restore_content", response.useRestoreContent());
                    features.set("notify_use_inapp", response.useInApp());
                    features.set("notify_use_banner", response.useBanner());
                    features.set("notify_restrict_background_optimization", response.useRestrictBackgroundOptimization());
                    // The upload and in-app limits below are stored only when positive, so a zero
                    // or missing value keeps the previous setting or the getter's default.
                    Long timeoutValue = response.getUploadEventsTimeout();
                    if (timeoutValue != null && timeoutValue > 0) {
                        storage.putValue(NOTIFY_UPLOAD_EVENTS_TIMEOUT, timeoutValue.longValue());
                    }
                    Integer maxEventsPerUpload = response.getMaxEventsPerUpload();
                    if (maxEventsPerUpload != null && maxEventsPerUpload > 0) {
                        storage.putValue(NOTIFY_MAX_EVENTS_PER_UPLOAD, maxEventsPerUpload.intValue());
                    }
                    Long eventsSplitInterval = response.getEventsSplitInterval();
                    if (eventsSplitInterval != null && eventsSplitInterval > 0) {
                        storage.putValue(NOTIFY_EVENT_SPLIT_INTERVAL, eventsSplitInterval.longValue());
                    }
                    Long inappGlobalShowTimeout = response.getInAppGlobalShowTimeout();
                    if (inappGlobalShowTimeout != null && inappGlobalShowTimeout > 0) {
                        storage.putValue(NOTIFY_INAPP_GLOBAL_SHOW_TIMEOUT, inappGlobalShowTimeout.longValue());
                    }

                    Long inappFetchTimeout = response.getInAppFetchTimeout();
                    if (inappFetchTimeout != null && inappFetchTimeout > 0) {
                        storage.putValue(NOTIFY_INAPP_FETCH_TIMEOUT, inappFetchTimeout.longValue());
                    }

                    Long inappForceFetchTimeout = response.getInAppForceFetchTimeout();
                    if (inappForceFetchTimeout != null && inappForceFetchTimeout > 0) {
                        storage.putValue(NOTIFY_INAPP_FORCE_FETCH_TIMEOUT, inappForceFetchTimeout.longValue());
                    }
                    // A single synchronous commit makes all of the values above land together
                    // before the handler returns.
                    storage.commitSync();
                } else {
                    FileLog.e(TAG, "Server action (%s) error: %s", result.getOwner().getId(), result);
                    // Only NotifyApiResponseBase errors are inspected further; other failed
                    // responses are just logged.
                    if (result instanceof NotifyApiResponseBase) {
                        NotifyApiResponseBase notifyResult = (NotifyApiResponseBase) result;
                        // When the server does not know this instance, a new instance request is
                        // asked for under the same start-up deferral.
                        if (notifyResult.isNoSuchInstance()) {
                            if (storage.get().getLongValue(NOTIFY_SETTINGS_TIME, null) == null) {
                                long initializationDurationMs = (System.nanoTime() - startTimeNanos) / NANOS_IN_MS;
                                if (initializationDurationMs > 0 && initializationDurationMs <= SETTINGS_AFTER_START_DELAY_MS) {
                                    long delay = SETTINGS_AFTER_START_DELAY_MS - initializationDurationMs;
                                    FileLog.d(TAG, "update settings will be executed after %s delay", delay);
                                    final Handler dispatcher = apiManager.getDispatcher();
                                    dispatcher.removeMessages(NOTIFY_API_SETTINGS_UPDATE_FIRST_TIME_THROTTLED.ordinal());
                                    dispatcher.sendEmptyMessageDelayed(NOTIFY_API_SETTINGS_UPDATE_FIRST_TIME_THROTTLED.ordinal(), delay);
                                } else {
                                    Utils.safeExecute(TAG, actionExecutor.get(), requestFactory.get().createInstanceRequest());
                                }
                            } else {
                                Utils.safeExecute(TAG, actionExecutor.get(), requestFactory.get().createInstanceRequest());
                            }
                        }
                        // An incorrect signature announces itself on the bus, then generates a new
                        // pending secret exactly as getInstanceSecret() does and asks for a new
                        // request. If the no-such-instance branch also ran, the request is asked
                        // for twice.
                        if (notifyResult.getStatus() == Status.ERROR &&
                                notifyResult.getDetailStatus() == DetailStatus.INCORRECT_SIGNATURE) {
                            FileLog.e(TAG, "Found incorrect signature!");
                            messageBus.post(MessageBusUtils.createOneArg(NOTIFY_INCORRECT_SIGNATURE, null));
                            String newSecret = UUID.randomUUID().toString();
                            storage.get()
                                    .removeValue(NOTIFY_INSTANCE_SECRET)
                                    .putValue(NOTIFY_PENDING_INSTANCE_SECRET, newSecret)
                                    .commit();
                            FileLog.d(TAG, "Generated new instance secret");
                            eventManager.get().collectEvent(EVENT_INSTANCE_SECRET_GENERATION, null, null, null, 1);
                            if (storage.get().getLongValue(NOTIFY_SETTINGS_TIME, null) == null) {
                                long initializationDurationMs = (System.nanoTime() - startTimeNanos) / NANOS_IN_MS;
                                if (initializationDurationMs > 0 && initializationDurationMs <= SETTINGS_AFTER_START_DELAY_MS) {
                                    long delay = SETTINGS_AFTER_START_DELAY_MS - initializationDurationMs;
                                    FileLog.d(TAG, "update settings will be executed after %s delay", delay);
                                    final Handler dispatcher = apiManager.getDispatcher();
                                    dispatcher.removeMessages(NOTIFY_API_SETTINGS_UPDATE_FIRST_TIME_THROTTLED.ordinal());
                                    dispatcher.sendEmptyMessageDelayed(NOTIFY_API_SETTINGS_UPDATE_FIRST_TIME_THROTTLED.ordinal(), delay);
                                } else {
                                    Utils.safeExecute(TAG, actionExecutor.get(), requestFactory.get().createInstanceRequest());
                                }
                            } else {
                                Utils.safeExecute(TAG, actionExecutor.get(), requestFactory.get().createInstanceRequest());
                            }
                        }
                        // Collected for every failed NotifyApiResponseBase, with its short
                        // description as the value.
                        eventManager.get().collectEvent(EVENT_RESPONSE_ERROR, notifyResult.getShortDescription(), null, null, 5);
                    }
                }
                return true;
            }
            case SERVER_ACTION_FAILURE: {
                // The failed request is argument 0 and its Throwable is argument 1.
                RequestBase request = MessageBusUtils.getArg(message, RequestBase.class, 0);
                Throwable failureThrowable = MessageBusUtils.getArg(message, Throwable.class, 1);
                FileLog.e(TAG, failureThrowable, "Server action (%s) failure", request);
                // Only lanrabex API and content requests are handled here. Other failures return
                // false.
                if (request instanceof NotifyApiRequestBase || request instanceof ContentApiRequest) {
                    // An IOException is treated as handled without collecting any event.
                    if (failureThrowable instanceof IOException) {
                        return true;
                    }
                    // Example: an HTTP 404 from a request whose statistics name is X yields the
                    // reason "X_404". Locale.US keeps the digits in ASCII.
                    if (failureThrowable instanceof ServerException) {
                        ServerException se = (ServerException) failureThrowable;
                        String reason = String.format(Locale.US, "%s_%d", request.getApiNameForStatistics(), se.getStatusCode());
                        eventManager.get().collectEvent(EVENT_RESPONSE_HTTP_ERROR, reason, null, null, 1);
                    } else {
                        // Any other throwable is reported as the statistics name joined to the
                        // throwable's toString() by an underscore.
                        eventManager.get().collectEvent(EVENT_RESPONSE_FAILURE,
                                String.format(Locale.US, "%s_%s", request.getApiNameForStatistics(), failureThrowable),
                                null, null, 1);
                    }
                    return true;
                }
                return false;
            }
            // Argument 1 reports whether this failure was the last attempt; when it is true, a
            // second event marks that.
            case GCM_TOKEN_UPDATE_FAILED: {
                Exception exception = MessageBusUtils.getArg(message, Exception.class, 0);
                boolean fatal = MessageBusUtils.getArg(message, Boolean.class, 1);
                FileLog.e(TAG, exception, "Gcm token obtain failure");
                eventManager.get().collectEvent(EVENT_GCM_TOKEN_FAILURE, exception, null, null, 1);
                if (fatal) {
                    eventManager.get().collectEvent(EVENT_GCM_TOKEN_FAILURE_MAX_ATTEMPT, null, null, null, 1);
                }
                return true;
            }
            // The stored timestamp acts as a once-only flag, so the event is collected once per
            // install rather than on every report.
            case GCM_NO_GOOGLE_PLAY_SERVICES_INSTALLED: {
                String token = MessageBusUtils.getNullableArg(message, String.class);
                final KeyValueStorage storage = this.storage.get();
                if (storage.getValue(NOTIFY_NO_GCM_SERVICE_SENT) == null) {
                    eventManager.get().collectEvent(EVENT_GP_SERVICES_NOT_AVAILABLE, token, null, null, 1);
                    storage.putValue(NOTIFY_NO_GCM_SERVICE_SENT, System.currentTimeMillis()).commit();
                }
                return true;
            }
                // Clears server-derived settings, user data and push token state, then cancels the
                // four repeating alarms. The instance secret, pending referrer and install time,
                // app version and Play services flag stay. initialize() schedules the alarms
                // again.
                case API_RESET:
                    storage.get()
                            .removeValue(NOTIFY_PENDING_PUSH_TOKEN)
                            .removeValue(NOTIFY_LAST_SENT_PUSH_TOKEN)
                            .removeValue(NOTIFY_SETTINGS_TIME)
                            .removeValue(NOTIFY_SETTINGS_TIMEOUT)
                            .removeValue(NOTIFY_SERVER_DIFF)
                            .removeValue(NOTIFY_UPLOAD_EVENTS_TIMEOUT)
                            .removeValue(NOTIFY_MAX_EVENTS_PER_UPLOAD)
                            .removeValue(NOTIFY_EVENT_SPLIT_INTERVAL)
                            .removeValue(NOTIFY_CONFIG_SERVER_TIMESTAMP)
                            .removeValue(NOTIFY_USER_ID)
                            .removeValue(NOTIFY_USER_ACTIVE_TIME)
                            .removeValue(NOTIFY_USER_LOGIN_TIME)
                            .removeValue(NOTIFY_CONTENT_TIMEOUT)
                            .removeValue(NOTIFY_INAPP_GLOBAL_SHOW_TIMEOUT)
                            .removeValue(NOTIFY_INAPP_FETCH_TIMEOUT)
                            .removeValue(NOTIFY_INAPP_FORCE_FETCH_TIMEOUT)
                            .commitSync();

                    alarmManager.get()
                            .createBuilder()
                            .setAction(NOTIFY_API_SETTINGS_PERIODIC_UPDATE.name())
                            .cancel();

                    alarmManager.get()
                            .createBuilder()
                            .setAction(GCM_REFRESH_TOKEN.name())
                            .putExtra(GCM_TOKEN_CHECK_TYPE, GCMTokenCheckType.PERIODIC.name())
                            .cancel();

                    alarmManager.get()
                            .createBuilder()
                            .setAction(NOTIFY_INAPP_FETCH_DATA.name())
                            .cancel();

                    // Built on demand if it was never used, then reset, so flags taken from
                    // earlier server responses no longer apply.
                    features.get().reset();
                    return true;
            // Types not listed above return false so the bus can treat them as unhandled here.
            default:
                return false;
        }
    }

    /**
     * True while no secret has been confirmed by the server, including right after a new pending
     * secret is generated.
     */
    @Override
    public boolean needToSendInstanceSecret() {
        String instanceSecret = storage.get().getValue(NOTIFY_INSTANCE_SECRET);
        return instanceSecret == null;
    }

    /**
     * Returns true when the registrar holds a non-empty token that the server has not yet
     * confirmed. It broadcasts and counts a token change only once per new token, however many
     * times it is called.
     */
    private boolean syncPushToken() {
        KeyValueStorage storage = this.storage.get();

        String lastToken = storage.getValue(NOTIFY_LAST_SENT_PUSH_TOKEN);
        String newToken = gcmRegistrar.get().getRegistrationId();
        boolean hasTokenChanged = !TextUtils.equals(lastToken, newToken);
        // An empty token records a "Drop" event on each call and never asks for a request.
        if (TextUtils.isEmpty(newToken)) {
            eventManager.get().collectEvent(EVENT_PUSH_TOKEN_CHANGED, "Drop", null, null, 1);
            FileLog.v(TAG, "push token is empty now");
            return false;
        }
        // Compared with the last confirmed token, not the pending one, so a broadcast but
        // unconfirmed token still returns true and keeps asking for a request.
        if (!hasTokenChanged) {
            FileLog.d(TAG, "push token is equal to the previous one");
            return false;
        }
        String pendingToken = storage.getValue(NOTIFY_PENDING_PUSH_TOKEN);
        // Example: last "A", pending null, registrar "B": the token is broadcast, "B" becomes
        // pending, a "Change" event is collected and true is returned. A second call finds pending
        // equal to "B", skips the broadcast and still returns true.
        if (!TextUtils.equals(pendingToken, newToken)) {
            FileLog.d(TAG, "push token changed since the last reported value");
            final HashMap<String, String> extraMap = new HashMap<>();
            extraMap.put(NOTIFY_API_PUSH_TOKEN_KEY, gcmRegistrar.get().getRegistrationId());
            instanceData.get().sendApplicationBroadcast(NOTIFY_API_PUSH_TOKEN, extraMap);
            storage.putValue(NOTIFY_PENDING_PUSH_TOKEN, newToken).commit();
            eventManager.get().collectEvent(EVENT_PUSH_TOKEN_CHANGED, TextUtils.isEmpty(lastToken) ? "New" : "Change",
                    null, null, 1);
        } else {
            FileLog.d(TAG, "push token didn't changed since the last reported value");
        }
        return true;
    }

    /**
     * A missing last fetch reads as 0, so the first call after install returns true.
     */
    @Override
    public boolean shouldFetchInApp() {
        long timeout = this.storage.get().getLongValue(NOTIFY_INAPP_FETCH_TIMEOUT, DEFAULT_INAPP_FETCH_TIMEOUT);
        long lastFetch = this.storage.get().getLongValue(NOTIFY_INAPP_LAST_FETCH, 0L);
        long elapsedSinceLastFetch = System.currentTimeMillis() - lastFetch;
        // A negative elapsed time means the clock went back, and that also allows a fetch. An
        // elapsed time exactly equal to the timeout does not.
        return elapsedSinceLastFetch < 0 || elapsedSinceLastFetch > timeout;
    }

    /**
     * Banner twin of shouldFetchInApp: same fetch interval, own last fetch time.
     */
    @Override
    public boolean shouldFetchBannerOnAppOpen() {
        long timeout = this.storage.get().getLongValue(NOTIFY_INAPP_FETCH_TIMEOUT, DEFAULT_INAPP_FETCH_TIMEOUT);
        long lastFetch = this.storage.get().getLongValue(NOTIFY_BANNER_LAST_FETCH, 0L);
        long elapsedSinceLastFetch = System.currentTimeMillis() - lastFetch;
        return elapsedSinceLastFetch < 0 || elapsedSinceLastFetch > timeout;
    }

    /**
     * Sets the time that shouldFetchBannerOnAppOpen() measures from; the in-app fetch time is kept
     * separately.
     */
    @Override
    public void markBannerRequested() {
        this.storage.get().putValue(NOTIFY_BANNER_LAST_FETCH, System.currentTimeMillis()).commit();
    }

    /**
     * Sets the time that shouldFetchInApp() measures from; the caller must call it after a fetch
     * or every check keeps returning true.
     */
    @Override
    public void markLastFetchInApp() {
        this.storage.get().putValue(NOTIFY_INAPP_LAST_FETCH, System.currentTimeMillis()).commit();
    }

    @Override
    public void markLastShowInApp() {
        this.storage.get().putValue(NOTIFY_INAPP_LAST_SHOW, System.currentTimeMillis()).commit();
    }

    /**
     * Returns 0 when nothing has been shown yet.
     */
    @Override
    @NonNull
    public Long getLastShowInApp() {
        return this.storage.get().getLongValue(NOTIFY_INAPP_LAST_SHOW, 0L);
    }

    /**
     * Returns the positive value from the last response, or DEFAULT_INAPP_SHOW_TIMEOUT before one
     * is stored or after API_RESET.
     */
    @Override
    @NonNull
    public Long getInAppGlobalShowTimeout() {
        return this.storage.get().getLongValue(NOTIFY_INAPP_GLOBAL_SHOW_TIMEOUT, DEFAULT_INAPP_SHOW_TIMEOUT);
    }

    // null if settings were never checked or the device clock went back
    @Nullable
    private Long elapsedTimeSinceLastSettings() {
        final KeyValueStorage storage = this.storage.get();
        final Long lastCheckTime = storage.getLongValue(NOTIFY_SETTINGS_TIME, null);
        if (lastCheckTime != null) {
            // Example: a last check at 1000000 and a now of 1500000 give 500000. A now of 900000
            // gives a negative difference, reported as null, which callers treat as a check being
            // due.
            long diff = System.currentTimeMillis() - lastCheckTime;
            return diff < 0 ? null : diff;
        }
        return null;
    }
}
