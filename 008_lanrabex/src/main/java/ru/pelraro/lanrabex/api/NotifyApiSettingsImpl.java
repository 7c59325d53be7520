/*
 * Keeps the notify SDK's client-side settings in key-value storage and keeps them in step with the
 * server. initialize registers this object on the message bus, arms three repeating alarms and may
 * start a settings request. After that, handleMessage reacts to app state, clock, referrer, push
 * token and server response messages. A successful ConfigResponse writes poll intervals, limits,
 * feature flags and the server clock offset, and confirms the pending push token, install params
 * and instance secret its request carried. While no settings time is stored, a settings request
 * asked for within 30 seconds of construction is postponed to that mark.
 */
package ru.pelraro.lanrabex.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Pair;

import dagger.Lazy;
import dagger.internal.DoubleCheck;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Provider;

import ru.pelraro.lanrabex.instance.ApiRequestBase;
import ru.pelraro.lanrabex.instance.ContentRequest;
import ru.pelraro.lanrabex.instance.InstanceRequest;
import ru.pelraro.lanrabex.instance.RequestFactory;
import ru.pelraro.lanrabex.response.ConfigResponse;
import ru.pelraro.lanrabex.response.StatusResponse;
import ru.pelraro.notify.core.api.AlarmManager;
import ru.pelraro.notify.core.api.ApiManager;
import ru.pelraro.notify.core.gcm.GcmRegistrar;
import ru.pelraro.notify.core.requests.ActionExecutor;
import ru.pelraro.notify.core.requests.RequestBase;
import ru.pelraro.notify.core.requests.Utils;
import ru.pelraro.notify.core.requests.response.ResponseBase;
import ru.pelraro.notify.core.storage.InstanceData;
import ru.pelraro.notify.core.storage.KeyValueStorage;
import ru.pelraro.notify.core.utils.DebugUtils;
import ru.pelraro.notify.core.utils.FileLog;
import ru.pelraro.notify.core.utils.GCMTokenCheckType;
import ru.pelraro.notify.core.utils.InstallTime;
import ru.pelraro.notify.core.utils.ServerException;
import ru.pelraro.notify.core.utils.components.BusMessageType;
import ru.pelraro.notify.core.utils.components.MessageBus;
import ru.pelraro.notify.core.utils.components.MessageBusUtils;
import ru.pelraro.notify.core.utils.components.MessageHandler;

import static ru.pelraro.notify.core.utils.components.BusMessageType.*;

/**
 * Serves as SettingsPlugin for the rest of the SDK and as MessageHandler for the bus. Nearly all
 * state lives in KeyValueStorage keys, so the only in-memory state is the start time, the
 * initialized flag and the cached feature object.
 */
final class NotifyApiSettingsImpl implements SettingsPlugin, MessageHandler {
    private static final String TAG = "NotifyApiSettings";

    @NonNull
    private final Lazy<Context> context;

    @NonNull
    private final Lazy<AlarmManager> alarmManager;

    @NonNull
    private final Lazy<GcmRegistrar> gcmRegistrar;

    @NonNull
    private final MessageBus messageBus;

    /**
     * Not lazy because its dispatcher Handler is used to post the delayed first-time settings
     * message.
     */
    @NonNull
    private final ApiManager apiManager;

    @NonNull
    private final Lazy<EventManager> eventManager;

    @NonNull
    private final Lazy<InstanceData> instanceData;

    @NonNull
    private final Lazy<ActionExecutor> actionExecutor;

    @NonNull
    private final Lazy<RequestFactory> settingsRequestFactory;

    @NonNull
    private final Lazy<KeyValueStorage> keyValueStorage;

    /**
     * Built once, on the first get, from the same storage lazy; DoubleCheck makes concurrent first
     * calls share one instance.
     */
    @NonNull
    private final Lazy<NotifyFeatures> featureFlags = DoubleCheck.lazy(new Provider<NotifyFeatures>() {
        @Override
        public final NotifyFeatures get() {
            return new NotifyFeatures(keyValueStorage.get());
        }
    });

    /**
     * Monotonic construction time. The 30 second first-request throttle measures from here with
     * System.nanoTime, so wall-clock or time zone changes do not move it.
     */
    private final long startNanos = System.nanoTime();

    /**
     * Guards the AppFirstLaunch logic so it runs at most once per instance, whether reached from
     * initialize or from the first APP_STATE_TRACKER_ACTIVITY_STARTED message.
     */
    private boolean initialized = false;

    /**
     * Only stores the dependencies; no Lazy is resolved here, so context, storage and the other
     * services are first touched when a method needs them.
     */
    @Inject
    NotifyApiSettingsImpl(@NonNull MessageBus messageBus,
                          @NonNull ApiManager apiManager,
                          @NonNull Lazy<EventManager> eventManager,
                          @NonNull Lazy<InstanceData> instanceData,
                          @NonNull Lazy<AlarmManager> alarmManager,
                          @NonNull Lazy<ActionExecutor> actionExecutor,
                          @NonNull Lazy<RequestFactory> settingsRequestFactory,
                          @NonNull Lazy<KeyValueStorage> keyValueStorage,
                          @NonNull Lazy<Context> context,
                          @NonNull Lazy<GcmRegistrar> gcmRegistrar) {
        this.messageBus = messageBus;
        this.apiManager = apiManager;
        this.eventManager = eventManager;
        this.instanceData = instanceData;
        this.actionExecutor = actionExecutor;
        this.settingsRequestFactory = settingsRequestFactory;
        this.keyValueStorage = keyValueStorage;
        this.alarmManager = alarmManager;
        this.gcmRegistrar = gcmRegistrar;
        this.context = context;
    }

    /**
     * Tells whether a server-stamped value is still within its time-to-live. Negative inputs are
     * rejected, and a zero timestamp or duration means no limit. The server timestamp is shifted
     * into device time with the stored offset: with notify_server_diff 5000, timeStamp 1,000,000
     * becomes 995,000; at device time 998,000 elapsed is 3000, so a duration of 5000 passes and
     * 3000 does not.
     */
    @Override
    public final boolean validateServerTTL(long timeStamp, long duration) {
        if (timeStamp < 0 || duration < 0) {
            return false;
        }
        if (timeStamp == 0 || duration == 0) {
            return true;
        }
        long currentTimeMillis = System.currentTimeMillis();
        Long diff = keyValueStorage.get().getLongValue("notify_server_diff", null);
        // Without a stored offset, device and server clocks are treated as equal.
        long elapsed = diff == null
                ? currentTimeMillis - timeStamp
                : currentTimeMillis - (timeStamp - diff);
        return elapsed < duration;
    }

    /**
     * Adds the stored server-minus-device offset: device time 1000 with offset 5000 gives 6000.
     * Before any config response sets the offset, the device time is returned unchanged.
     */
    @Override
    public final long convertToServerTimeStamp(long currentTime) {
        Long diff = keyValueStorage.get().getLongValue("notify_server_diff", null);
        if (diff == null) {
            return currentTime;
        }
        return currentTime + diff;
    }

    /**
     * Must run before the bus delivers messages to this object, since registration happens here;
     * it also schedules alarms and may send a settings request. A second call repeats the
     * registration and alarm setup, but the first-launch part is skipped once initialized is set.
     */
    public final void initialize() {
        messageBus.register(Arrays.asList
                (APP_STATE_TRACKER_STATE_CHANGED,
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

        // The periodic settings alarm uses the stored poll interval, shortened by the time already
        // passed since the last successful settings response; see getPollInterval for the
        // arithmetic.
        alarmManager.get().createBuilder()
                .setAction(NOTIFY_API_SETTINGS_PERIODIC_UPDATE.name())
                .setRepeating(true)
                .setTimeout(getPollInterval(keyValueStorage.get().getLongValue("notify_settings_timeout", null),
                        getLastSettingsUpdateDeviceTime()))
                .setUp();

        // Periodic push-token check, every 43200000 ms (12 hours) unless a config response stored
        // another value through its threshold setting.
        alarmManager.get().createBuilder()
                .setAction(GCM_REFRESH_TOKEN.name())
                .putExtra("gcm_token_check_type", GCMTokenCheckType.PERIODIC.name())
                .setRepeating(true)
                .setTimeout(keyValueStorage.get().getIntegerValue("notify_refresh_push_token_timeout",
                        43200000).intValue())
                .setUp();

        // Periodic in-app data fetch, defaulting to 172800000 ms (48 hours) until a config
        // response stores notify_inapp_force_fetch_timeout.
        alarmManager.get().createBuilder()
                .setAction(NOTIFY_INAPP_FETCH_DATA.name())
                .setRepeating(true)
                .setTimeout(keyValueStorage.get().getLongValue("notify_inapp_force_fetch_timeout", 172800000L))
                .setUp();


        // Read up front so a pending referrer or install time both forces a request and lets it go
        // out even when the push registrar is not registered.
        Pair<String, Long> pendingInstallParams = getInstallParams();
        Long elapsedFromLast = getElapsedTimeFromLastSettingsUpdateTime();
        FileLog.d(TAG, "elapsed time since the last settings check %s", elapsedFromLast);
        // A request is wanted when settings are missing or at least a day old, the push token
        // differs from the last one sent, no instance secret is confirmed, or install params are
        // pending. The operands short-circuit, so sendPushTokenIfChanged, which may broadcast and
        // log, only runs when settings are fresh.
        if ((elapsedFromLast == null || elapsedFromLast >= 86400000L) ||
                sendPushTokenIfChanged() || needToSendInstanceSecret() || pendingInstallParams != null) {
            // Without push registration, a request is only sent when there are install params to
            // deliver.
            if (gcmRegistrar.get().isRegistered() || pendingInstallParams != null) {
                updateSettings();
            }
        }

        if (!initialized) {
            initialized = true;
            // A missing user active time marks a first launch on this storage; the event is
            // back-dated to the install time when the built-in EventManagerImpl is used.
            if (getLastUserActiveTime() == null) {
                long currentTimeMillis = System.currentTimeMillis();
                InstallTime installTime = ru.pelraro.notify.core.utils.Utils.getInstallTime(context.get(), currentTimeMillis);
                EventManager manager = eventManager.get();
                if (manager instanceof EventManagerImpl) {
                    ((EventManagerImpl) manager).collectEventAt("AppFirstLaunch", installTime.getInstallType(), installTime.getInstallTimestamp());
                } else {
                    // Other EventManager implementations cannot take a timestamp, so the event is
                    // recorded at the current time and a RuntimeException is handed to safeThrow.
                    manager.collectEvent("AppFirstLaunch", installTime.getInstallType(), null, 1);
                    DebugUtils.safeThrow(TAG, new RuntimeException(), "Not support custom event manager for send event with timestamp");
                }
                // Both times are stored in server time; the pending install time stays until a
                // config response confirms it was uploaded.
                keyValueStorage.get()
                        .putValue("notify_user_active_time", convertToServerTimeStamp(System.currentTimeMillis()))
                        .putValue("notify_pending_install_time", convertToServerTimeStamp(installTime.getInstallTimestamp()))
                        .commit();
            }
        }
    }

    /**
     * Returns true when the message was handled. False means the type is not one this class
     * handles, or the payload did not apply: an empty referrer, a successful response that is not
     * a ConfigResponse, a failure from an unrelated request, or a date change while settings are
     * still fresh.
     */
    @Override
    public final boolean handleMessage(@NonNull Message msg) {
        BusMessageType type = MessageBusUtils.getType(msg, TAG);
        switch (type) {
            // Same one-time first-launch logic as in initialize; whichever path runs first sets
            // initialized and the other skips it.
            case APP_STATE_TRACKER_ACTIVITY_STARTED:
                if (!initialized) {
                    initialized = true;
                    if (getLastUserActiveTime() == null) {
                        long currentTimeMillis = System.currentTimeMillis();
                        InstallTime installTime = ru.pelraro.notify.core.utils.Utils.getInstallTime(context.get(), currentTimeMillis);
                        EventManager manager = eventManager.get();
                        if (manager instanceof EventManagerImpl) {
                            ((EventManagerImpl) manager).collectEventAt("AppFirstLaunch", installTime.getInstallType(), installTime.getInstallTimestamp());
                        } else {
                            manager.collectEvent("AppFirstLaunch", installTime.getInstallType(), null, 1);
                            DebugUtils.safeThrow(TAG, new RuntimeException(), "Not support custom event manager for send event with timestamp");
                        }
                        keyValueStorage.get()
                                .putValue("notify_user_active_time", convertToServerTimeStamp(System.currentTimeMillis()))
                                .putValue("notify_pending_install_time", convertToServerTimeStamp(installTime.getInstallTimestamp()))
                                .commit();
                    }
                }
                return true;

            case APP_STATE_TRACKER_STATE_CHANGED:
                AppSession appSession = MessageBusUtils.getArg(msg, AppSession.class);
                // Only transitions into the foreground refresh the active time; going to the
                // background leaves it as is.
                if (appSession.isForeground) {
                    keyValueStorage.get()
                            .putValue("notify_user_active_time", convertToServerTimeStamp(System.currentTimeMillis()))
                            .commit();
                }
                return true;

            case INSTALL_REFERRER_RECEIVED:
                Bundle bundle = MessageBusUtils.getArg(msg, Bundle.class);
                String referrer = bundle.getString("install_referrer");
                // An empty or missing referrer is ignored and reported as unhandled.
                if (TextUtils.isEmpty(referrer)) {
                    return false;
                }
                // Written synchronously so the value is in storage before the settings request
                // below is built.
                keyValueStorage.get()
                        .putValue("notify_pending_referrer", referrer)
                        .commitSync();
                // Same throttle as updateSettings: before the first successful settings response,
                // a request within the first 30 seconds is deferred. For example, 12000 ms after
                // construction gives a delay of 18000 ms; removing any queued message first keeps
                // at most one deferred request pending.
                if (getLastSettingsUpdateDeviceTime() == null) {
                    long diff = (System.nanoTime() - startNanos) / 1000000;
                    if (diff > 0 && diff <= 30000L) {
                        long delay = 30000L - diff;
                        FileLog.d(TAG, "update settings will be executed after %s delay", delay);
                        Handler handler = apiManager.getDispatcher();
                        handler.removeMessages(NOTIFY_API_SETTINGS_UPDATE_FIRST_TIME_THROTTLED.ordinal());
                        handler.sendEmptyMessageDelayed(NOTIFY_API_SETTINGS_UPDATE_FIRST_TIME_THROTTLED.ordinal(), delay);
                    } else {
                        Utils.safeExecute(TAG, actionExecutor.get(), settingsRequestFactory.get().createInstanceRequest());
                    }
                } else {
                    Utils.safeExecute(TAG, actionExecutor.get(), settingsRequestFactory.get().createInstanceRequest());
                }
                return true;

            case API_DATE_TIME_CHANGED:
                // Returns whether a request was started, based on the one-day age rule.
                return updateSettingsDueElapsedTime(86400000L);

            case API_TIME_ZONE_CHANGED:
                // A time zone change always asks for new settings, regardless of their age.
                updateSettings();
                return true;

            case NOTIFY_API_SETTINGS_PERIODIC_UPDATE:
                // The alarm fires at the poll interval, but the request is skipped when the last
                // settings are less than a day old; the message is still reported as handled.
                updateSettingsDueElapsedTime(86400000L);
                return true;

            case NOTIFY_API_SETTINGS_UPDATE_NOW:
                updateSettings();
                return true;

            // Delivered by the dispatcher after the throttle delay; updateSettings then finds
            // about 30000 ms passed and sends, or, if diff is still exactly 30000, posts the
            // message again with zero delay.
            case NOTIFY_API_SETTINGS_UPDATE_FIRST_TIME_THROTTLED:
                updateSettings();
                return true;

            case SERVER_ACTION_RESULT:
                ResponseBase responseBase = MessageBusUtils.getArg(msg, ResponseBase.class);
                // Only successful responses of type ConfigResponse update settings; other
                // successful responses fall through to return false.
                if (responseBase.isOk()) {
                    FileLog.d(TAG, "Server action (%s) result: %s", responseBase.getOwner().getId(), responseBase);
                    if (responseBase instanceof ConfigResponse) {
                        ConfigResponse configResponse = ((ConfigResponse) responseBase);
                        KeyValueStorage storage = keyValueStorage.get();
                        // Kept as notify_config_server_timestamp and read back by
                        // getLastSettingsUpdateServerTime.
                        Long serverTimeStamp = configResponse.getServerTimestamp();
                        if (serverTimeStamp != null) {
                            storage.putValue("notify_config_server_timestamp", serverTimeStamp.longValue());
                        }
                        // The request that produced this response reports what it actually
                        // uploaded. Pending values are cleared only when they still equal the
                        // uploaded ones, so a referrer or install time that changed while the
                        // request was in flight stays pending for the next request.
                        Pair<String, Long> uploadedInstallParams = ((InstanceRequest) configResponse.getOwner()).getUploadedInstallParams();
                        if (uploadedInstallParams != null) {
                            String referrerPending = storage.getValue("notify_pending_referrer");
                            if (uploadedInstallParams.first != null && referrerPending != null &&
                                    TextUtils.equals(uploadedInstallParams.first, referrerPending)) {
                                storage.removeValue("notify_pending_referrer");
                            }
                            Long installTimestamp = storage.getLongValue("notify_pending_install_time", null);
                            if (installTimestamp != null && uploadedInstallParams.second != null
                                    && installTimestamp.longValue() == uploadedInstallParams.second.longValue()) {
                                storage.removeValue("notify_pending_install_time");
                            }
                        }
                        // The uploaded token becomes the last sent one and the pending token is
                        // dropped, so sendPushTokenIfChanged returns false until the registrar's
                        // token changes again.
                        String uploadedPushToken = ((InstanceRequest) configResponse.getOwner()).getUploadedPushToken();
                        if (!TextUtils.isEmpty(uploadedPushToken)) {
                            storage.putValue("notify_last_sent_push_token", uploadedPushToken)
                                    .removeValue("notify_pending_push_token");
                        }
                        // Device time of this successful response; it drives the one-day age rule
                        // and the poll interval shortening, and ends the first-request throttle.
                        storage.putValue("notify_settings_time", System.currentTimeMillis());
                        // Promoting the uploaded secret to confirmed and removing the pending one
                        // makes getInstanceSecret return it and needToSendInstanceSecret return
                        // false.
                        String uploadedInstanceSecret = ((InstanceRequest) configResponse.getOwner()).getUploadedInstanceSecret();
                        if (!TextUtils.isEmpty(uploadedInstanceSecret)) {
                            storage.putValue("notify_instance_secret", uploadedInstanceSecret)
                                    .removeValue("notify_pending_instance_secret");
                        }

                        // A positive poll interval re-arms the periodic alarm with the full
                        // interval and persists it for the next initialize; zero, negative or
                        // absent values keep the current schedule.
                        Long pollInterval = configResponse.settings != null
                                ? ConfigResponse.Settings.getPollInterval(configResponse.settings) : null;
                        if (pollInterval != null && pollInterval > 0) {
                            alarmManager.get().createBuilder()
                                    .setAction(NOTIFY_API_SETTINGS_PERIODIC_UPDATE.name())
                                    .setRepeating(true)
                                    .setTimeout(pollInterval)
                                    .setUp();
                            storage.putValue("notify_settings_timeout", pollInterval.longValue());
                        }

                        // The quota setting is stored as the delay setUserId waits before its
                        // one-shot token check.
                        Integer quota = configResponse.settings != null
                                ? ConfigResponse.Settings.getQuota(configResponse.settings) : null;
                        if (quota != null) {
                            storage.putValue("notify_gcm_registration_delay_after_userid_drop", quota.intValue());
                        }

                        // The threshold setting becomes the push-token refresh period read in
                        // initialize; the running alarm keeps its old period until then.
                        Integer threshold = configResponse.settings != null
                                ? ConfigResponse.Settings.getThreshold(configResponse.settings) : null;
                        if (threshold != null) {
                            storage.putValue("notify_refresh_push_token_timeout", threshold.intValue());
                        }

                        // Recomputes the server-minus-device offset from the same timestamp; see
                        // setServerTime.
                        setServerTime(configResponse.getServerTimestamp());

                        // Stored as is, with no positivity check, and read by
                        // getContentDownloadTimeout.
                        Integer contentTTL = configResponse.settings != null
                                ? ConfigResponse.Settings.getLimit(configResponse.settings) : null;
                        if (contentTTL != null) {
                            storage.putValue("notify_content_timeout", contentTTL.intValue());
                        }

                        // Each flag is set to true when its setting equals 1, false for any other
                        // value, and null when the settings or that value are absent.
                        NotifyFeatures features = featureFlags.get();
                        features.set("notify_upload_events", configResponse.settings != null && ConfigResponse.Settings.getBatchSize(configResponse.settings) != null
                                ? ConfigResponse.Settings.getBatchSize(configResponse.settings) == 1
                                : null);
                        features.set("notify_save_events", configResponse.settings != null && ConfigResponse.Settings.getRetryCount(configResponse.settings) != null
                                ? ConfigResponse.Settings.getRetryCount(configResponse.settings) == 1
                                : null);
                        features.set("notify_use_aggregation", configResponse.settings != null && ConfigResponse.Settings.getMaxSize(configResponse.settings) != null
                                ? ConfigResponse.Settings.getMaxSize(configResponse.settings) == 1
                                : null);
                        features.set("notify_keep_toast", configResponse.settings != null && ConfigResponse.Settings.getMinDelay(configResponse.settings) != null
                                ? ConfigResponse.Settings.getMinDelay(configResponse.settings) == 1
                                : null);
                        features.set("notify_keep_activity", configResponse.settings != null && ConfigResponse.Settings.getMaxRetries(configResponse.settings) != null
                                ? ConfigResponse.Settings.getMaxRetries(configResponse.settings) == 1
                                : null);
                        features.set("notify_restore_content", configResponse.settings != null && ConfigResponse.Settings.getMaxDelay(configResponse.settings) != null
                                ? ConfigResponse.Settings.getMaxDelay(configResponse.settings) == 1
                                : null);
                        features.set("notify_use_inapp", configResponse.settings != null && ConfigResponse.Settings.getFlags(configResponse.settings) != null
                                ? ConfigResponse.Settings.getFlags(configResponse.settings) == 1
                                : null);

                        // The local name now shadows the field; the three upload limits below are
                        // only written when positive.
                        KeyValueStorage keyValueStorage = this.keyValueStorage.get();

                        Long uploadTimeout = configResponse.settings == null ? null : ConfigResponse.Settings.getLastSyncTime(configResponse.settings);
                        if (uploadTimeout != null && uploadTimeout > 0) {
                            keyValueStorage.putValue("notify_upload_events_timeout", uploadTimeout.longValue());
                        }
                        Integer maxEventsPerUpload = configResponse.settings == null ? null : ConfigResponse.Settings.getPriority(configResponse.settings);
                        if (maxEventsPerUpload != null && maxEventsPerUpload > 0) {
                            keyValueStorage.putValue("notify_max_events_per_upload", maxEventsPerUpload.intValue());
                        }
                        Long eventSplitInterval = configResponse.settings == null ? null : ConfigResponse.Settings.getExpireTime(configResponse.settings);
                        if (eventSplitInterval != null && eventSplitInterval > 0) {
                            keyValueStorage.putValue("notify_event_split_interval", eventSplitInterval.longValue());
                        }

                        // Fetched again for the in-app timeouts, which are likewise kept only when
                        // positive.
                        keyValueStorage = this.keyValueStorage.get();

                        // Stored values here replace the defaults used by
                        // getInAppGlobalShowTimeout (300000 ms), shouldFetchInApp (3600000 ms) and
                        // the in-app fetch alarm (172800000 ms).
                        Long globalShowTimeout = configResponse.settings != null && ConfigResponse.Settings.getStartTime(configResponse.settings) != null ? ConfigResponse.Settings.getStartTime(configResponse.settings) : null;
                        if (globalShowTimeout != null && globalShowTimeout > 0) {
                            keyValueStorage.putValue("notify_inapp_global_show_timeout", globalShowTimeout.longValue());
                        }
                        Long fetchTimeout = configResponse.settings != null && ConfigResponse.Settings.getEndTime(configResponse.settings) != null ? ConfigResponse.Settings.getEndTime(configResponse.settings) : null;
                        if (fetchTimeout != null && fetchTimeout > 0) {
                            keyValueStorage.putValue("notify_inapp_fetch_timeout", fetchTimeout.longValue());
                        }
                        Long forceFetchTimeout = configResponse.settings != null && ConfigResponse.Settings.getDeadline(configResponse.settings) != null ? ConfigResponse.Settings.getDeadline(configResponse.settings) : null;
                        if (forceFetchTimeout != null && forceFetchTimeout > 0) {
                            keyValueStorage.putValue("notify_inapp_force_fetch_timeout", forceFetchTimeout.longValue());
                        }
                        // A single synchronous commit ends the batch of writes made through
                        // storage.
                        storage.commitSync();
                        return true;
                    }
                    return false;
                }
                // For a StatusResponse, an unknown instance triggers a fresh settings request, and
                // an incorrect signature replaces the instance secret first, so the request that
                // follows runs with the new pending secret.
                FileLog.e(TAG, "Server action (%s) error: %s", responseBase.getOwner().getId(), responseBase);
                if (responseBase instanceof StatusResponse) {
                    StatusResponse statusResponse = (StatusResponse) responseBase;
                    if (statusResponse.isNoSuchInstance()) {
                        updateSettings();
                    }
                    if (statusResponse.getStatus() == StatusResponse.Status.ERROR &&
                            statusResponse.getDetailStatus() == StatusResponse.DetailStatus.INCORRECT_SIGNATURE) {
                        FileLog.e(TAG, "Found incorrect signature!");
                        messageBus.post(MessageBusUtils.createOneArg(NOTIFY_INCORRECT_SIGNATURE, null));
                        generateNewInstanceSecret();
                        updateSettings();
                    }
                    // Each failed StatusResponse is also logged as a ResponseError event; any
                    // failed response is reported as handled.
                    eventManager.get().collectEvent("ResponseError", statusResponse.getShortDescription(), null, 5);
                }
                return true;

            case SERVER_ACTION_FAILURE:
                // The failed request and its throwable arrive as the first and second arguments.
                RequestBase requestBase = MessageBusUtils.getArg(msg, RequestBase.class, 0);
                Throwable error = MessageBusUtils.getArg(msg, Throwable.class, 1);
                FileLog.e(TAG, error, "Server action (%s) failure", requestBase);
                // Only API and content requests are counted; any other failed request is left
                // unhandled. An HTTP error becomes a key of API name and status code, so a name X
                // with status 503 gives X_503.
                if (requestBase instanceof ApiRequestBase || requestBase instanceof ContentRequest) {
                    if (error instanceof IOException) {
                        // network errors are not reported as events
                    } else if (error instanceof ServerException) {
                        ServerException serverException = (ServerException) error;
                        String key = String.format(Locale.US, "%s_%d", requestBase.getApiNameForStatistics(), serverException.getStatusCode());
                        eventManager.get().collectEvent("ResponseHttpError", key, null, 1);
                    } else {
                        String key = String.format(Locale.US, "%s_%s", requestBase.getApiNameForStatistics(), error);
                        eventManager.get().collectEvent("ResponseFailure", key, null, 1);
                    }
                    return true;
                }
                return false;

            case GCM_TOKEN_UPDATED:
                // A new token only triggers a request when it differs from the last token
                // confirmed by the server.
                if (sendPushTokenIfChanged()) {
                    updateSettings();
                }
                return true;

            case GCM_TOKEN_UPDATE_FAILED:
                Exception exception = MessageBusUtils.getArg(msg, Exception.class, 0);
                // When this boolean second argument is true, a max-attempt event is logged on top
                // of the failure event.
                boolean shouldDrop = MessageBusUtils.getArg(msg, Boolean.class, 1);

                FileLog.e(TAG, exception, "Gcm token obtain failure");
                eventManager.get().collectEvent("GcmTokenFailure", exception, null, 1);
                if (shouldDrop) {
                    eventManager.get().collectEvent("GcmTokenFailureMaxAttempt", null, null, 1);
                }
                return true;

            case GCM_NO_GOOGLE_PLAY_SERVICES_INSTALLED:
                String reason = MessageBusUtils.getNullableArg(msg, String.class);

                KeyValueStorage storage = this.keyValueStorage.get();
                // The stored send time acts as a once-only marker: the event is logged on the
                // first such message, and API_RESET does not clear the marker.
                if (storage.getValue("notify_no_gcm_service_sent") == null) {
                    eventManager.get().collectEvent("GpServicesNotAvailable", reason, null, 1);
                    storage.putValue("notify_no_gcm_service_sent", System.currentTimeMillis()).commit();
                }
                return true;

            case API_RESET:
                // Clears server-derived settings, push token state, user id and activity times.
                // Instance secrets, the pending referrer and install time, the in-app fetch and
                // show times, the stored token delays and the no-services marker are kept. With
                // the settings time gone, the 30 second first-request throttle applies again.
                this.keyValueStorage.get().removeValue("notify_pending_push_token")
                        .removeValue("notify_last_sent_push_token")
                        .removeValue("notify_settings_time")
                        .removeValue("notify_settings_timeout")
                        .removeValue("notify_server_diff")
                        .removeValue("notify_upload_events_timeout")
                        .removeValue("notify_max_events_per_upload")
                        .removeValue("notify_event_split_interval")
                        .removeValue("notify_config_server_timestamp")
                        .removeValue("notify_user_id")
                        .removeValue("notify_user_active_time")
                        .removeValue("notify_user_login_time")
                        .removeValue("notify_content_timeout")
                        .removeValue("notify_inapp_global_show_timeout")
                        .removeValue("notify_inapp_fetch_timeout")
                        .removeValue("notify_inapp_force_fetch_timeout")
                        .commitSync();
                // All three alarms armed in initialize are cancelled; they come back only when
                // initialize runs again, or a config response re-arms the settings alarm.
                alarmManager.get().createBuilder()
                        .setAction(NOTIFY_API_SETTINGS_PERIODIC_UPDATE.name())
                        .cancel();
                alarmManager.get().createBuilder()
                        .setAction(GCM_REFRESH_TOKEN.name())
                        .cancel();
                alarmManager.get().createBuilder()
                        .setAction(NOTIFY_INAPP_FETCH_DATA.name())
                        .cancel();
                this.featureFlags.get().reset();
                return true;

            default:
                return false;
        }
    }

    /**
     * Starts a request only when the last settings time is missing, in the future, or at least
     * defaultTimeThreshold old; with a one-day threshold and settings fetched 25 hours ago, it
     * sends and returns true.
     */
    private boolean updateSettingsDueElapsedTime(long defaultTimeThreshold) {
        Long elapsedFromLast = getElapsedTimeFromLastSettingsUpdateTime();
        FileLog.d(TAG, "elapsed time since the last settings check %s", elapsedFromLast);
        if ((elapsedFromLast == null || elapsedFromLast >= defaultTimeThreshold)) {
            updateSettings();
            return true;
        }
        return false;
    }

    /**
     * Sends an InstanceRequest through the action executor; its ConfigResponse is handled in
     * SERVER_ACTION_RESULT.
     */
    private void updateSettings() {
        // the very first settings request is postponed until 30 seconds after start
        if (getLastSettingsUpdateDeviceTime() == null) {
            // Milliseconds since construction; a value of 0, within the first millisecond, skips
            // the wait and sends immediately.
            long diff = (System.nanoTime() - startNanos) / 1000000;
            if (diff > 0 && diff <= 30000L) {
                long delay = 30000L - diff;
                FileLog.d(TAG, "update settings will be executed after %s delay", delay);
                Handler handler = apiManager.getDispatcher();
                // Replacing any queued message means repeated calls during the window coalesce
                // into one request at the 30 second mark.
                handler.removeMessages(NOTIFY_API_SETTINGS_UPDATE_FIRST_TIME_THROTTLED.ordinal());
                handler.sendEmptyMessageDelayed(NOTIFY_API_SETTINGS_UPDATE_FIRST_TIME_THROTTLED.ordinal(), delay);
            } else {
                Utils.safeExecute(TAG, actionExecutor.get(), settingsRequestFactory.get().createInstanceRequest());
            }
        } else {
            Utils.safeExecute(TAG, actionExecutor.get(), settingsRequestFactory.get().createInstanceRequest());
        }
    }

    /**
     * Server timestamp of the last config response; null before any response or after API_RESET.
     */
    @Override
    @Nullable
    public final Long getLastSettingsUpdateServerTime() {
        return keyValueStorage.get().getLongValue("notify_config_server_timestamp", null);
    }

    /**
     * This and the next two upload limits are null until a config response supplies positive
     * values.
     */
    @Override
    @Nullable
    public final Long getUploadEventsTimeout() {
        return keyValueStorage.get().getLongValue("notify_upload_events_timeout", null);
    }

    @Override
    @Nullable
    public final Integer getMaxEventsPerUpload() {
        return keyValueStorage.get().getIntegerValue("notify_max_events_per_upload", null);
    }

    @Override
    @Nullable
    public final Long getEventsSplitInterval() {
        return keyValueStorage.get().getLongValue("notify_event_split_interval", null);
    }

    /**
     * Falls back to 3600000 ms (one hour) both through the storage default and when storage still
     * yields null, so it never returns null.
     */
    @Override
    @NonNull
    public final Integer getContentDownloadTimeout() {
        Integer contentTTL = keyValueStorage.get().getIntegerValue("notify_content_timeout", 3600000);
        if (contentTTL == null) {
            contentTTL = 3600000;
        }
        return contentTTL;
    }

    /**
     * A pending secret, not yet confirmed by a config response, wins over the confirmed one, so
     * requests carry the newest secret; when neither exists, one is generated and stored as
     * pending.
     */
    @Override
    @NonNull
    public final String getInstanceSecret() {
        String instanceSecret = keyValueStorage.get().getValue("notify_pending_instance_secret");
        if (instanceSecret == null) {
            instanceSecret = keyValueStorage.get().getValue("notify_instance_secret");
        }
        if (instanceSecret == null) {
            instanceSecret = generateNewInstanceSecret();
        }
        return instanceSecret;
    }

    /**
     * Creates a random UUID secret, drops the confirmed one so needToSendInstanceSecret becomes
     * true, and stores the new one as pending until a config response confirms it.
     */
    private String generateNewInstanceSecret() {
        String newInstanceSecret = UUID.randomUUID().toString();
        keyValueStorage.get().removeValue("notify_instance_secret")
                .putValue("notify_pending_instance_secret", newInstanceSecret).commit();
        FileLog.d(TAG, "Generated new instance secret");
        eventManager.get().collectEvent("NotifyInstanceSecretGenerate", null, null, 1);
        return newInstanceSecret;
    }

    /**
     * An unchanged id returns early. Otherwise the id and a server-time login stamp are stored, or
     * both removed for a null or empty id. Then a change message with old and new ids is posted, a
     * one-shot token check is armed, and a settings request follows through the same 30 second
     * throttle as updateSettings.
     */
    @Override
    public final void setUserId(@Nullable String userId) {
        final KeyValueStorage storage = this.keyValueStorage.get();
        final String oldUserId = storage.getValue("notify_user_id");
        if (TextUtils.equals(oldUserId, userId)) {
            FileLog.v(TAG, "User id is equal to the previous one");
            return;
        }
        FileLog.d(TAG, "User id changed from %s to %s", oldUserId, userId);
        // Same lock as getUserId, so a reader sees the id and login time changed together.
        synchronized (this) {
            if (TextUtils.isEmpty(userId)) {
                storage.removeValue("notify_user_id")
                        .removeValue("notify_user_login_time");
            } else {
                storage.putValue("notify_user_id", userId)
                        .putValue("notify_user_login_time", convertToServerTimeStamp(System.currentTimeMillis()));
            }
        }
        Integer gcmRegistrationDelay = this.keyValueStorage.get().getIntegerValue(
                "notify_gcm_registration_delay_after_userid_drop", null);
        // Defaults to 30000 ms when no quota setting has been stored.
        if (gcmRegistrationDelay == null) {
            gcmRegistrationDelay = 30000;
        }
        messageBus.post(MessageBusUtils.createMultipleArgs(NOTIFY_API_CHANGE_USER_ID, new Object[]{oldUserId, userId}));
        // One-shot token check, not repeating and without the random shift, after the chosen
        // delay.
        alarmManager.get().createBuilder()
                .setAction(GCM_REFRESH_TOKEN.name())
                .putExtra("gcm_token_check_type", GCMTokenCheckType.ONCE.name())
                .setTimeout(gcmRegistrationDelay.intValue())
                .disableRandomShift()
                .setUp();
        // Commits the user id changes synchronously before the settings request is built.
        storage.commitSync();
        if (getLastSettingsUpdateDeviceTime() == null) {
            long diff = (System.nanoTime() - startNanos) / 1000000;
            if (diff > 0 && diff <= 30000L) {
                long delay = 30000L - diff;
                FileLog.d(TAG, "update settings will be executed after %s delay", delay);
                Handler handler = apiManager.getDispatcher();
                handler.removeMessages(NOTIFY_API_SETTINGS_UPDATE_FIRST_TIME_THROTTLED.ordinal());
                handler.sendEmptyMessageDelayed(NOTIFY_API_SETTINGS_UPDATE_FIRST_TIME_THROTTLED.ordinal(), delay);
            } else {
                Utils.safeExecute(TAG, actionExecutor.get(), settingsRequestFactory.get().createInstanceRequest());
            }
        } else {
            Utils.safeExecute(TAG, actionExecutor.get(), settingsRequestFactory.get().createInstanceRequest());
        }
    }

    /**
     * Returns null when no id is stored; the login time in the pair can be null.
     */
    @Override
    @Nullable
    public final Pair<String, Long> getUserId() {
        synchronized (this) {
            String userId = this.keyValueStorage.get().getValue("notify_user_id");
            if (TextUtils.isEmpty(userId)) {
                return null;
            }
            Long loginTime = this.keyValueStorage.get().getLongValue("notify_user_login_time", null);
            return new Pair<>(userId, loginTime);
        }
    }

    /**
     * Server-time stamp of the last foreground transition or first launch; null marks a first
     * launch.
     */
    @Override
    @Nullable
    public final Long getLastUserActiveTime() {
        return keyValueStorage.get().getLongValue("notify_user_active_time", null);
    }

    /**
     * Returns null only when neither a referrer nor an install time is pending; otherwise either
     * side may be null. For example, a referrer already confirmed with the install time still
     * pending gives (null, time).
     */
    @Override
    @Nullable
    public final Pair<String, Long> getInstallParams() {
        KeyValueStorage storage = this.keyValueStorage.get();
        String referrerPending = storage.getValue("notify_pending_referrer");
        Long installTimestampPending = storage.getLongValue("notify_pending_install_time", null);
        if (referrerPending == null && installTimestampPending == null) {
            return null;
        }
        return new Pair<>(referrerPending, installTimestampPending);
    }

    /**
     * Device time of the last successful config response; null before the first one or after
     * API_RESET.
     */
    @Nullable
    private Long getLastSettingsUpdateDeviceTime() {
        return keyValueStorage.get().getLongValue("notify_settings_time", null);
    }

    /**
     * The flag is written through NotifyFeatures, then storage is committed synchronously and a
     * DeviceTracking event records the choice.
     */
    @Override
    public final void allowDeviceIdTracking(boolean allow) {
        featureFlags.get().set("notify_device_id_tracking", allow);
        keyValueStorage.get().commitSync();
        eventManager.get().collectEvent("DeviceTracking", allow, null, 3);
        FileLog.v(TAG, "Allow to track device ids: %s", allow);
    }

    @Override
    public final boolean isFeatureEnabled(@NonNull String featureName) {
        return featureFlags.get().isEnabled(featureName);
    }

    /**
     * Without a positive stored interval the default is 86400000 ms (one day). Otherwise only the
     * remainder of the interval is waited, floored at 43200000 ms: a 24 hour interval with 2 hours
     * elapsed gives 22 hours, with 20 hours elapsed gives 12 hours, and with 30 hours elapsed the
     * full 24 hours.
     */
    private long getPollInterval(@Nullable Long interval, @Nullable Long timestamp) {
        if (interval != null && interval > 0) {
            long pollInterval = interval;
            Long elapsed = getElapsedTimeFromLastSettingsUpdateTime(timestamp);
            // wait only for the rest of the interval, but not less than 12 hours
            if (elapsed != null && elapsed > 0 && pollInterval > elapsed) {
                long newInterval = pollInterval - elapsed;
                pollInterval = newInterval > 43200000L ? newInterval : 43200000L;
            }
            FileLog.d(TAG, "timeout for the next settings check %d", pollInterval);
            return pollInterval;
        }
        FileLog.d(TAG, "use default timeout for settings check");
        return 86400000L;
    }


    @Nullable
    private Long getElapsedTimeFromLastSettingsUpdateTime() {
        return getElapsedTimeFromLastSettingsUpdateTime(getLastSettingsUpdateDeviceTime());
    }

    /**
     * A timestamp in the future, as after the clock was set back, gives null, which
     * updateSettingsDueElapsedTime and initialize treat as due and getPollInterval treats as no
     * time elapsed.
     */
    @Nullable
    private Long getElapsedTimeFromLastSettingsUpdateTime(@Nullable Long timestamp) {
        Long elapsedTime = null;
        if (timestamp != null) {
            elapsedTime = System.currentTimeMillis() - timestamp;
            if (elapsedTime < 0) {
                elapsedTime = null;
            }
        }
        return elapsedTime;
    }

    /**
     * True until a config response confirms an uploaded secret, and again after
     * generateNewInstanceSecret.
     */
    @Override
    public final boolean needToSendInstanceSecret() {
        return keyValueStorage.get().getValue("notify_instance_secret") == null;
    }

    /**
     * Returns true whenever the registrar's token is non-empty and differs from the last token
     * confirmed by the server, even if it was already reported as pending; the broadcast, pending
     * write and PushTokenChanged event happen once per new pending value. An empty token logs a
     * Drop event and returns false.
     */
    private boolean sendPushTokenIfChanged() {
        final String lastPushToken = keyValueStorage.get().getValue("notify_last_sent_push_token");
        String pushToken = gcmRegistrar.get().getRegistrationId();
        if (TextUtils.isEmpty(pushToken)) {
            eventManager.get().collectEvent("PushTokenChanged", "Drop", null, 1);
            FileLog.v(TAG, "push token is empty now");
            return false;
        }
        boolean changed = !TextUtils.equals(lastPushToken, pushToken);
        if (!changed) {
            FileLog.d(TAG, "push token is equal to the previous one");
            return false;
        }
        final String lastPendingPushToken = keyValueStorage.get().getValue("notify_pending_push_token");
        if (!TextUtils.equals(lastPendingPushToken, pushToken)) {
            FileLog.d(TAG, "push token changed since the last reported value");
            HashMap<String, String> params = new HashMap<>();
            params.put("push_token", gcmRegistrar.get().getRegistrationId());
            // Announces the new token in an application broadcast before it is stored as pending.
            instanceData.get().sendApplicationBroadcast("ru.pelraro.lanrabex.push_token", params);
            keyValueStorage.get().putValue("notify_pending_push_token", pushToken).commit();
            eventManager.get().collectEvent("PushTokenChanged",
                    TextUtils.isEmpty(lastPushToken) ? "New" : "Change", null, 1);
        } else {
            FileLog.d(TAG, "push token didn't changed since the last reported value");
        }
        return true;
    }

    /**
     * A fetch is due when more than fetchTimeout has passed since the last fetch, when no fetch
     * was ever recorded, since the last time defaults to 0, or when the clock moved back before
     * the recorded time. With the default 3600000 ms and a fetch 90 minutes ago, delta 5400000
     * exceeds it, so it returns true.
     */
    @Override
    public final boolean shouldFetchInApp() {
        final KeyValueStorage storage = keyValueStorage.get();
        long fetchTimeout = storage.getLongValue("notify_inapp_fetch_timeout", 3600000L);
        long lastFetchTime = storage.getLongValue("notify_inapp_last_fetch", 0L);
        long deltaFetch = System.currentTimeMillis() - lastFetchTime;
        return !(deltaFetch >= 0 && deltaFetch <= fetchTimeout);
    }

    /**
     * Records the fetch in device time, which shouldFetchInApp compares against.
     */
    @Override
    public final void markLastFetchInApp() {
        keyValueStorage.get().putValue("notify_inapp_last_fetch", System.currentTimeMillis()).commit();
    }

    @Override
    public final void markLastShowInApp() {
        keyValueStorage.get().putValue("notify_inapp_last_show", System.currentTimeMillis()).commit();
    }

    /**
     * Returns 0 when no show has been recorded.
     */
    @Override
    @NonNull
    public final Long getLastShowInApp() {
        return keyValueStorage.get().getLongValue("notify_inapp_last_show", 0L);
    }

    /**
     * Defaults to 300000 ms (five minutes) until a config response stores a positive value.
     */
    @Override
    @NonNull
    public final Long getInAppGlobalShowTimeout() {
        return keyValueStorage.get().getLongValue("notify_inapp_global_show_timeout", 300000L);
    }

    /**
     * Stores server time minus device time, which convertToServerTimeStamp adds and
     * validateServerTTL subtracts; a server stamp of 1,000,500 received at device time 1,000,000
     * stores 500. Null is ignored and a non-positive value is only logged, keeping the old offset.
     */
    private void setServerTime(final Long value) {
        if (value != null) {
            long currentTimeMillis = System.currentTimeMillis();
            if (value > 0) {
                keyValueStorage.get().putValue("notify_server_diff", value - currentTimeMillis);
            } else {
                FileLog.e(TAG, "Failed to set server time: %s", value);
            }
        }
    }
}
