/*
 * Turns public analytics calls (events, properties, user id, device id tracking, push token and
 * stored event queries) into typed bus messages and later carries each one out. The public methods
 * check their arguments, pack them positionally with createOneArg or createMultipleArgs and hand
 * them to the api manager's dispatcher, so callers return without doing the work. handleMessage
 * then reads the same positions back and calls the event manager, the settings, the push registrar
 * or the caller's listener. The constructor registers the object with the api manager, and
 * initialize must run before any message reaches handleMessage, since it subscribes the object to
 * the eleven message types the switch handles.
 */
package ru.pelraro.lanrabex.api;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import dagger.Lazy;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.inject.Inject;

import app.notify.EventManagerImpl;
import lifecycle.ActivityTracker;
import lifecycle.FragmentTracker;

import ru.pelraro.lanrabex.gcm.NotifyGcmHandlerImpl;
import ru.pelraro.lanrabex.logic.managers.NotifyManager;
import ru.pelraro.lanrabex.storage.download.NotifyDownloadManager;
import ru.pelraro.lanrabex.utils.InstallReferrerComponent;
import ru.pelraro.notify.core.api.ApiGroup;
import ru.pelraro.notify.core.api.ApiManager;
import ru.pelraro.notify.core.api.ApiPlugin;
import ru.pelraro.notify.core.api.ApplicationModule;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.api.PluginListBuilder;
import ru.pelraro.notify.core.gcm.GcmRegistrar;
import ru.pelraro.notify.core.requests.ActionExecutor;
import ru.pelraro.notify.core.storage.InstanceData;
import ru.pelraro.notify.core.utils.DebugUtils;
import ru.pelraro.notify.core.utils.FileLog;
import ru.pelraro.notify.core.utils.components.BusMessageType;
import ru.pelraro.notify.core.utils.components.MessageBus;
import ru.pelraro.notify.core.utils.components.MessageHandler;

import static ru.pelraro.notify.core.utils.components.BusMessageType.API_INTERNAL_SILENT_EXCEPTION;
import static ru.pelraro.notify.core.utils.components.BusMessageType.API_INTERNAL_UNHANDLED_EXCEPTION;
import static ru.pelraro.notify.core.utils.components.BusMessageType.NOTIFY_API_ALLOW_DEVICE_ID_TRACKING;
import static ru.pelraro.notify.core.utils.components.BusMessageType.NOTIFY_API_COLLECT_EVENT;
import static ru.pelraro.notify.core.utils.components.BusMessageType.NOTIFY_API_COLLECT_EVENT_BATCH;
import static ru.pelraro.notify.core.utils.components.BusMessageType.NOTIFY_API_QUERY_PERMANENT_EVENTS;
import static ru.pelraro.notify.core.utils.components.BusMessageType.NOTIFY_API_REQUEST_PUSH_TOKEN;
import static ru.pelraro.notify.core.utils.components.BusMessageType.NOTIFY_API_REQUEST_USER_ID;
import static ru.pelraro.notify.core.utils.components.BusMessageType.NOTIFY_API_SET_PROPERTY;
import static ru.pelraro.notify.core.utils.components.BusMessageType.NOTIFY_API_SET_PROPERTY_BATCH;
import static ru.pelraro.notify.core.utils.components.BusMessageType.NOTIFY_API_SET_USER_ID;
import static ru.pelraro.notify.core.utils.components.MessageBusUtils.TraceType.EXTENDED;
import static ru.pelraro.notify.core.utils.components.MessageBusUtils.TraceType.NONE;
import static ru.pelraro.notify.core.utils.components.MessageBusUtils.createMultipleArgs;
import static ru.pelraro.notify.core.utils.components.MessageBusUtils.createOneArg;
import static ru.pelraro.notify.core.utils.components.MessageBusUtils.getArg;
import static ru.pelraro.notify.core.utils.components.MessageBusUtils.getArgMap;
import static ru.pelraro.notify.core.utils.components.MessageBusUtils.getNullableArg;
import static ru.pelraro.notify.core.utils.components.MessageBusUtils.getType;

/**
 * Acts as the public API, as the api group that lists the lazily built components, and as the bus
 * handler for its own messages, so producing and consuming happen in one object.
 */
public final class NotificationApiImpl implements NotificationApi, ApiGroup, MessageHandler {

    /**
     * Activity tracker whose class-to-name map setTrackingNameMap replaces; its fragment tracker,
     * when present, gets the same map.
     */
    @NonNull
    public final ActivityTracker trackingConfig;
    /**
     * Bus that handleMessage subscribes to in initialize; the non-blocking device id tracking call
     * also posts to it directly.
     */
    @NonNull
    public final MessageBus bus;
    /**
     * Supplies the dispatcher that nearly every public method sends its message through.
     */
    @NonNull
    public final ApiManager apiManager;
    /**
     * Lazy dependencies are resolved with get() only when a message or getter needs them, so
     * building this object does not build them.
     */
    @NonNull
    public final Lazy<InstanceData> instanceData;
    @NonNull
    public final Lazy<EventManager> eventManager;
    @NonNull
    public final Lazy<AppStateTracker> appStateTracker;
    @NonNull
    public final Lazy<NotifyGcmHandlerImpl> sharedObject;
    @NonNull
    public final Lazy<NetworkManager> networkManager;
    @NonNull
    public final Lazy<NotifyApiSettings> notifyApiSettings;
    @NonNull
    public final Lazy<ru.pelraro.lanrabex.storage.eventsdb.EventStorage> eventStorage;
    @NonNull
    public final Lazy<ActionExecutor> actionExecutor;
    @NonNull
    public final Lazy<NotifyManager> notifyManager;
    @NonNull
    public final Lazy<NotifyDownloadManager> notifyDownloadManager;
    @NonNull
    public final Lazy<GcmRegistrar> gcmRegistrar;
    @NonNull
    public final Lazy<ComponentCallbacksListener> componentCallbacksListener;
    @NonNull
    public final Lazy<InstallReferrerComponent> installReferrerComponent;
    /**
     * Its debug-mode flag decides the message trace level, the strictness of user property
     * validation and whether stored events can be queried.
     */
    @NonNull
    public final ApplicationModule.ApplicationStartConfig startConfig;

    @Inject
    public NotificationApiImpl(
            @NonNull MessageBus bus,
            @NonNull ApiManager apiManager,
            @NonNull ApplicationModule.ApplicationStartConfig startConfig,
            @NonNull Lazy<InstanceData> instanceData,
            @NonNull Lazy<AppStateTracker> appStateTracker,
            @NonNull Lazy<ActionExecutor> actionExecutor,
            @NonNull Lazy<EventManager> eventManager,
            @NonNull Lazy<NotifyApiSettings> notifyApiSettings,
            @NonNull Lazy<GcmRegistrar> gcmRegistrar,
            @NonNull Lazy<ru.pelraro.lanrabex.storage.eventsdb.EventStorage> eventStorage,
            @NonNull Lazy<NotifyGcmHandlerImpl> sharedObject,
            @NonNull Lazy<NetworkManager> networkManager,
            @NonNull Lazy<NotifyManager> notifyManager,
            @NonNull Lazy<NotifyDownloadManager> notifyDownloadManager,
            @NonNull ActivityTracker trackingConfig,
            @NonNull Lazy<ComponentCallbacksListener> componentCallbacksListener,
            @NonNull Lazy<InstallReferrerComponent> installReferrerComponent) {
        this.bus = bus;
        this.apiManager = apiManager;
        this.startConfig = startConfig;
        this.instanceData = instanceData;
        this.appStateTracker = appStateTracker;
        this.actionExecutor = actionExecutor;
        this.eventManager = eventManager;
        this.notifyApiSettings = notifyApiSettings;
        this.gcmRegistrar = gcmRegistrar;
        this.eventStorage = eventStorage;
        this.sharedObject = sharedObject;
        this.networkManager = networkManager;
        this.notifyManager = notifyManager;
        this.notifyDownloadManager = notifyDownloadManager;
        this.trackingConfig = trackingConfig;
        this.componentCallbacksListener = componentCallbacksListener;
        this.installReferrerComponent = installReferrerComponent;
        // Runs last so every field is assigned before the api manager receives a reference to this
        // object.
        apiManager.addApiGroup(this);
    }

    /**
     * Shared path for every non-deprecated collectEvent overload: a single message whose argument
     * order (key, param, params, flag) must match the reads at indices 0 to 3 in handleMessage.
     */
    public final void dispatchEvent(@NonNull String event,
                                    @Nullable Object param,
                                    @Nullable Map<String, String> params,
                                    boolean includeAppInfo) {
        // An empty or null event name fails at once in the caller's thread rather than later on
        // the dispatcher.
        if (!TextUtils.isEmpty(event)) {
            apiManager.getDispatcher().sendMessage(createMultipleArgs(NOTIFY_API_COLLECT_EVENT,
                    event, param, params, includeAppInfo));
        } else {
            throw new IllegalArgumentException("Key must be non null");
        }
    }

    /**
     * Spreads a map into prefixed keys, each built as event plus map key, and picks an event or a
     * property message by asProperties.
     */
    @Deprecated
    public final <T> void dispatchEventMap(@NonNull String event,
                                           @SuppressWarnings("NullableProblems")
                                           @NonNull Map<String, T> params,
                                           boolean asProperties,
                                           boolean includeAppInfo) {
        if (!TextUtils.isEmpty(event)) {
            final Message message;

            // Null or empty map: only the bare event name is sent, with a null value.
            if (params == null || params.isEmpty()) {
                if (asProperties) {
                    message = createMultipleArgs(NOTIFY_API_SET_PROPERTY,
                            event, null, includeAppInfo);
                } else {
                    message = createMultipleArgs(NOTIFY_API_COLLECT_EVENT,
                            event, null, null, includeAppInfo);
                }
            } else if (params.size() == 1) {
                final Map.Entry<String, ?> entry = params.entrySet().iterator().next();
                final String mapEvent = event + entry.getKey();
                final Object entryValue = entry.getValue();
                if (asProperties) {
                    message = createMultipleArgs(NOTIFY_API_SET_PROPERTY,
                            mapEvent, entryValue, includeAppInfo);
                } else {
                    message = createMultipleArgs(NOTIFY_API_COLLECT_EVENT,
                            mapEvent, entryValue, null, includeAppInfo);
                }
            } else {
                // Two or more entries go into one batch message; the prefixed keys stay distinct
                // because the source keys are distinct and share the prefix.
                final Map<String, Object> map = new HashMap<>();
                for (final Map.Entry<String, ?> entry : params.entrySet()) {
                    map.put(event + entry.getKey(), entry.getValue());
                }
                if (asProperties) {
                    message = createMultipleArgs(NOTIFY_API_SET_PROPERTY_BATCH,
                            map, includeAppInfo);
                } else {
                    message = createMultipleArgs(NOTIFY_API_COLLECT_EVENT_BATCH,
                            map, includeAppInfo);
                }
            }
            apiManager.getDispatcher().sendMessage(message);
        } else {
            throw new IllegalArgumentException("Key must be non null");
        }
    }

    @Override
    public void collectEvent(@NonNull String event) {
        dispatchEvent(event, null, null, false);
    }

    @Override
    public void collectEvent(@NonNull String event, boolean includeAppInfo) {
        dispatchEvent(event, null, null, includeAppInfo);
    }

    @Override
    public void collectEvent(@NonNull String event, @NonNull Map<String, String> params) {
        dispatchEvent(event, null, params, false);
    }

    @Override
    public void collectEvent(@NonNull String event, @NonNull Map<String, String> params, boolean includeAppInfo) {
        dispatchEvent(event, null, params, includeAppInfo);
    }

    @Override
    public void collectEvent(@NonNull String event, @NonNull Object param) {
        dispatchEvent(event, param, null, false);
    }

    @Override
    public void collectEvent(@NonNull String event, @NonNull Object param, boolean includeAppInfo) {
        dispatchEvent(event, param, null, includeAppInfo);
    }

    @Override
    @SuppressWarnings("NullableProblems")
    @Deprecated
    public void collectEvent(@NonNull String event, @NonNull Bundle params) {
        // Same three-way split as dispatchEventMap but reading a Bundle, with no empty-name check
        // and app info always off.
        if (params == null || params.isEmpty()) {
            apiManager.getDispatcher().sendMessage(createMultipleArgs(NOTIFY_API_COLLECT_EVENT,
                    event, null, null, false));
        } else if (params.size() == 1) {
            final String key = params.keySet().iterator().next();
            final Object entryValue = params.get(key);
            apiManager.getDispatcher().sendMessage(createMultipleArgs(NOTIFY_API_COLLECT_EVENT,
                    event + key, entryValue, null, false));
        } else {
            // e.g. event "buy_" with keys "a" and "b" gives a batch with "buy_a" and "buy_b".
            final Map<String, Object> map = new HashMap<>();
            for (final String key : params.keySet()) {
                final Object entryValue = params.get(key);
                map.put(event + key, entryValue);
            }
            apiManager.getDispatcher().sendMessage(createMultipleArgs(NOTIFY_API_COLLECT_EVENT_BATCH,
                    map, false));
        }
    }

    @Override
    @SuppressWarnings("NullableProblems")
    @Deprecated
    public void collectEvent(@NonNull String event, @NonNull Bundle params, boolean includeAppInfo) {
        // Identical to the previous overload except that the caller's includeAppInfo flag is
        // passed through.
        if (params == null || params.isEmpty()) {
            apiManager.getDispatcher().sendMessage(createMultipleArgs(NOTIFY_API_COLLECT_EVENT,
                    event, null, null, includeAppInfo));
        } else if (params.size() == 1) {
            final String key = params.keySet().iterator().next();
            final Object entryValue = params.get(key);
            apiManager.getDispatcher().sendMessage(createMultipleArgs(NOTIFY_API_COLLECT_EVENT,
                    event + key, entryValue, null, includeAppInfo));
        } else {
            final Map<String, Object> map = new HashMap<>();
            for (final String key : params.keySet()) {
                final Object entryValue = params.get(key);
                map.put(event + key, entryValue);
            }
            apiManager.getDispatcher().sendMessage(createMultipleArgs(NOTIFY_API_COLLECT_EVENT_BATCH,
                    map, includeAppInfo));
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    @Deprecated
    public void collectEventParams(@NonNull String event,
                                   @NonNull Map<String, String> params) {
        // Routed through the map splitter rather than dispatchEvent, so the map keys become name
        // suffixes instead of event parameters.
        dispatchEventMap(event, params, false, false);
    }

    @SuppressWarnings("deprecation")
    @Override
    @Deprecated
    public void collectEventParams(@NonNull String event,
                                   @NonNull Map<String, String> params,
                                   boolean includeAppInfo) {
        dispatchEventMap(event, params, false, includeAppInfo);
    }

    @Override
    public void setProperty(@NonNull String key, @Nullable Object value) {
        // Sends key, value and a false app-info flag, the three positions handleMessage reads for
        // a property.
        if (!TextUtils.isEmpty(key)) {
            apiManager.getDispatcher().sendMessage(createMultipleArgs(NOTIFY_API_SET_PROPERTY,
                    key, value, false));
        } else {
            throw new IllegalArgumentException("Key must be non null");
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void setPropertyObjects(@NonNull String event,
                                   @NonNull Map<String, Object> params) {
        // asProperties is true, so the map turns into one property or a property batch with
        // prefixed keys.
        dispatchEventMap(event, params, true, false);
    }

    @Override
    public void setPropertyBatch(@NonNull Map<String, Object> params) {
        // A null or empty map is dropped silently here, unlike the empty-name case of the single
        // calls, which throws.
        if (params != null && !params.isEmpty()) {
            apiManager.getDispatcher().sendMessage(createMultipleArgs(NOTIFY_API_SET_PROPERTY_BATCH,
                    params, false));
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void setPropertyParams(@NonNull String event,
                                  @NonNull Map<String, String> params) {
        // Same splitting as setPropertyObjects, only with string values.
        dispatchEventMap(event, params, true, false);
    }

    @Override
    public void collectEvent(@NonNull String event,
                             @NonNull Object param,
                             @NonNull Map<String, String> params) {
        // Sends param and params together in one event message.
        dispatchEvent(event, param, params, false);
    }

    @Override
    public void collectEvent(@NonNull String event,
                             @NonNull Object param,
                             @NonNull Map<String, String> params,
                             boolean includeAppInfo) {
        dispatchEvent(event, param, params, includeAppInfo);
    }

    @SuppressWarnings("deprecation")
    @Deprecated
    @Override
    public void collectEventObjects(@NonNull String event,
                                    @NonNull Map<String, Object> params) {
        // Splits the object map into prefixed event names like collectEventParams.
        dispatchEventMap(event, params, false, false);
    }

    @SuppressWarnings("deprecation")
    @Deprecated
    @Override
    public void collectEventObjects(@NonNull String event,
                                    @NonNull Map<String, Object> params,
                                    boolean includeAppInfo) {
        dispatchEventMap(event, params, false, includeAppInfo);
    }

    @Override
    public void collectEventBatch(@NonNull Map<String, Object> params) {
        // The map is sent as given, with no key prefixing; null or empty maps are ignored.
        if (params != null && !params.isEmpty()) {
            apiManager.getDispatcher().sendMessage(createMultipleArgs(NOTIFY_API_COLLECT_EVENT_BATCH,
                    params, false));
        }
    }

    @Override
    public void collectEventBatch(@NonNull Map<String, Object> params, boolean includeAppInfo) {
        // Same as the previous overload, with the caller's app-info flag.
        if (params != null && !params.isEmpty()) {
            apiManager.getDispatcher().sendMessage(createMultipleArgs(NOTIFY_API_COLLECT_EVENT_BATCH,
                    params, includeAppInfo));
        }
    }

    /**
     * Runs on the dispatcher like setProperty's message and takes the same property path (mode 2).
     * A property the event manager would drop is reported to the listener as a failure.
     */
    @Override
    public void setUserProperty(@NonNull final UserProperty property, @Nullable final OnResultListener listener) {
        apiManager.getDispatcher().post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Validation uses the debug-mode flag, so the same property can pass or fail
                    // depending on startConfig.
                    if (!EventManagerImpl.validateEvent(property.name, property.value, null, 2, startConfig.isDebugMode())) {
                        throw new IllegalArgumentException("Not valid user property " + property.name);
                    }
                    eventManager.get().collectEvent(property.name, property.value, null, null, 2);
                } catch (final Throwable e) {
                    FileLog.e("NotificationApi", "Failed to set user property", e);
                    if (listener != null) {
                        listener.onFailed(e);
                    }
                    // Returning here keeps onSuccess from also running after a failure.
                    return;
                }
                if (listener != null) {
                    listener.onSuccess();
                }
            }
        });
    }

    /**
     * With saveSynchronously the caller blocks until the dispatcher has handled the message;
     * otherwise the message is only queued.
     */
    @Override
    public void setUserId(@Nullable final String userId, boolean saveSynchronously) {
        if (saveSynchronously) {
            try {
                // A fresh one-thread executor runs the blocking postAndWait so the calling thread
                // waits on a Future instead of on the dispatcher itself.
                final ExecutorService executor = Executors.newFixedThreadPool(1);
                final Future<?> future = executor.submit(new Runnable() {
                    @Override
                    public void run() {
                        apiManager.getDispatcher().postAndWait(
                                createOneArg(NOTIFY_API_SET_USER_ID, userId)
                        );
                    }
                });
                // shutdown still lets the submitted task finish but allows the thread to end
                // afterwards, so no executor is left running.
                executor.shutdown();
                // Blocks until postAndWait returns; errors from it surface here as an
                // ExecutionException.
                future.get();
            } catch (Exception e) {
                // Errors are logged and not rethrown; an interrupt is re-flagged on the thread so
                // callers higher up can still see it.
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                FileLog.e("NotificationApi", "Failed to run setUserId synchronous method", e);
            }
        } else {
            // A null userId is allowed and reaches the handler, which reads it with
            // getNullableArg.
            apiManager.getDispatcher().sendMessage(createOneArg(NOTIFY_API_SET_USER_ID, userId));
        }
    }

    @Override
    public void getLastUserId(@Nullable LastUserIdListener listener) {
        // The listener is carried inside the message and called later on the handler side, so a
        // null one is refused up front.
        if (listener != null) {
            apiManager.getDispatcher().sendMessage(createOneArg(NOTIFY_API_REQUEST_USER_ID, listener));
        } else {
            throw new IllegalArgumentException("Listener must be non null");
        }
    }

    @NonNull
    @Override
    public String getInstanceId() {
        // Read directly rather than through the dispatcher, so the caller gets the id
        // synchronously.
        return instanceData.get().getId();
    }

    @NonNull
    @Override
    public NotifyDownloadManager getNotifyDownloadManager() {
        return notifyDownloadManager.get();
    }

    @Override
    public void getPushToken(@Nullable PushTokenListener listener) {
        // Same pattern as getLastUserId: the listener rides in the message and is called from
        // handleMessage.
        if (listener != null) {
            apiManager.getDispatcher().sendMessage(createOneArg(NOTIFY_API_REQUEST_PUSH_TOKEN, listener));
        } else {
            throw new IllegalArgumentException("Listener must be non null");
        }
    }

    @Override
    public void allowDeviceIdTracking(final boolean allow, boolean saveSynchronously) {
        // Blocking variant mirrors setUserId: a one-thread executor waits on postAndWait and
        // failures are only logged.
        if (saveSynchronously) {
            try {
                final ExecutorService executor = Executors.newFixedThreadPool(1);
                final Future<?> future = executor.submit(new Runnable() {
                    @Override
                    public void run() {
                        apiManager.getDispatcher().postAndWait(
                                createOneArg(NOTIFY_API_ALLOW_DEVICE_ID_TRACKING, allow)
                        );
                    }
                });
                executor.shutdown();
                future.get();
            } catch (Exception e) {
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                FileLog.e("NotificationApi", "Failed to run allowDeviceIdTracking synchronous method", e);
            }
        } else {
            // The non-blocking variant posts straight to the bus, not through the dispatcher used
            // by the other calls.
            bus.post(createOneArg(NOTIFY_API_ALLOW_DEVICE_ID_TRACKING, allow));
        }
    }

    @Override
    public void setTrackingNameMap(Map<Class, String> names) {
        final ActivityTracker tracker = trackingConfig;
        // Assigns the same map reference to both trackers, so later changes to the caller's map
        // are seen by both.
        tracker.activityNames = names;
        final FragmentTracker fragmentTracker = tracker.fragmentTracker;
        // Without a fragment tracker only activity names are set.
        if (fragmentTracker != null) {
            fragmentTracker.fragmentNames = names;
        }
    }

    @NonNull
    @Override
    public NotifyManager getNotifyManagerDebug() {
        // Logs an error on every call as a reminder, yet still returns the manager.
        FileLog.e("NotificationApi", "Use method *getNotifyManagerDebug* only in debug!");
        return notifyManager.get();
    }

    @Override
    public void queryStoredEvents(@NonNull StoredEventListener listener) {
        // No null check here; the listener is used when the message is handled.
        apiManager.getDispatcher().sendMessage(createOneArg(NOTIFY_API_QUERY_PERMANENT_EVENTS, listener));
    }

    @SuppressWarnings({"unchecked", "ConstantConditions"})
    @Override
    public boolean handleMessage(@NonNull Message msg) {
        // In debug mode the message is read with extended tracing, otherwise with none.
        final BusMessageType type = getType(msg, "NotificationApi",
                startConfig.isDebugMode() ? EXTENDED : NONE);
        switch (type) {
            case NOTIFY_API_COLLECT_EVENT: {
                final String key = getArg(msg, String.class, 0);
                final Object param = getArg(msg, Object.class, 1);
                final Map<String, String> params = (Map<String, String>) getArg(msg, Map.class, 2);
                // The last argument becomes an integer mode for the event manager: 0, or 4 with
                // app info; the property cases below use 2 and 6, always 4 more when the flag is
                // set.
                final boolean includeAppInfo = getArg(msg, Boolean.class, 3);
                eventManager.get().collectEvent(key, param, params, null,
                        includeAppInfo ? 4 : 0);
                return true;
            }
            case NOTIFY_API_SET_PROPERTY: {
                final String key = getArg(msg, String.class, 0);
                final Object param = getArg(msg, Object.class, 1);
                // Property messages carry three arguments, so the flag sits at index 2, not 3 as
                // for events.
                final boolean includeAppInfo = getArg(msg, Boolean.class, 2);
                eventManager.get().collectEvent(key, param, null, null,
                        includeAppInfo ? 6 : 2);
                return true;
            }
            case NOTIFY_API_SET_PROPERTY_BATCH: {
                // Batches carry the map at index 0 and the flag at 1, matching the order used by
                // setPropertyBatch and dispatchEventMap.
                final Map<String, Object> params = (Map<String, Object>) getArgMap(msg, String.class,
                        Object.class, 0);
                final boolean includeAppInfo = getArg(msg, Boolean.class, 1);
                eventManager.get().collectEventBatch(params, null,
                        includeAppInfo ? 6 : 2);
                return true;
            }
            case NOTIFY_API_COLLECT_EVENT_BATCH: {
                final Map<String, Object> attrs = (Map<String, Object>) getArgMap(msg, String.class,
                        Object.class, 0);
                final boolean includeAppInfo = getArg(msg, Boolean.class, 1);
                eventManager.get().collectEventBatch(attrs, null,
                        includeAppInfo ? 4 : 0);
                return true;
            }
            case NOTIFY_API_SET_USER_ID: {
                // Read as nullable because setUserId may send null.
                final String userId = getNullableArg(msg, String.class);
                notifyApiSettings.get().setUserId(userId);
                return true;
            }
            case NOTIFY_API_ALLOW_DEVICE_ID_TRACKING: {
                // Unboxed straight into a primitive; senders always pack a boolean.
                boolean allow = getArg(msg, Boolean.class);
                notifyApiSettings.get().setDeviceIdTracking(allow);
                return true;
            }
            case API_INTERNAL_UNHANDLED_EXCEPTION: {
                // The pair holds the thread first and the throwable second; DebugUtils turns both
                // into one stack trace string stored as the event value.
                final Pair<Thread, Throwable> throwablePair = getArg(msg, Pair.class);
                final String stackTrace = DebugUtils.exceptionStacktraceToString(throwablePair.second,
                        throwablePair.first, 500);
                eventManager.get().collectEvent("UnhandledException",
                        stackTrace, null, null, 5);
                return true;
            }
            case API_INTERNAL_SILENT_EXCEPTION: {
                final Pair<Thread, Throwable> exceptionPair = getArg(msg, Pair.class);
                final Thread thread = exceptionPair.first;
                final Throwable throwable = exceptionPair.second;
                // Stays this text when the throwable is null.
                String exceptionInfo = "Throwable is null";
                if (throwable != null) {
                    final Throwable cause = throwable.getCause();
                    // Uses the cause's class when there is one, yet keeps the outer throwable's
                    // message.
                    final Throwable causeFinal = cause == null ? throwable : cause;
                    exceptionInfo = String.format(Locale.US, "%s (%s)",
                            throwable.getMessage(), causeFinal.getClass().getName());
                }
                // e.g. thread "main", message "boom", cause-free IOException gives "main: boom
                // (java.io.IOException)"; with a null thread the "main: " prefix is left out.
                if (thread != null) {
                    exceptionInfo = String.format(Locale.US,
                            "%s: %s", thread.getName(), exceptionInfo);
                }
                eventManager.get().collectEvent("SilentException",
                        exceptionInfo, null, null, 5);
                return true;
            }
            case NOTIFY_API_REQUEST_PUSH_TOKEN: {
                final PushTokenListener listener = getArg(msg, PushTokenListener.class);
                // The try covers both the registrar call and the listener, so a throwing listener
                // cannot break the handler.
                try {
                    listener.onReceived(gcmRegistrar.get().getRegistrationId());
                } catch (final Throwable e) {
                    FileLog.e("NotificationApi", "Error in application's push token listener call", e);
                }
                return true;
            }
            case NOTIFY_API_REQUEST_USER_ID: {
                final LastUserIdListener listener = getArg
                        (msg, LastUserIdListener.class);
                try {
                    final Pair<String, Long> userId = notifyApiSettings.get().getUserIdWithTime();
                    // With no stored user id the listener still gets a call, with both values
                    // null.
                    if (userId == null) {
                        listener.onReceived(null, null);
                    } else {
                        listener.onReceived(userId.first, userId.second);
                    }
                } catch (final Throwable e) {
                    FileLog.e("NotificationApi", "Error in application's user id listener call", e);
                }
                return true;
            }
            case NOTIFY_API_QUERY_PERMANENT_EVENTS: {
                final StoredEventListener listener = getArg(msg, StoredEventListener.class);
                // Outside debug mode no query runs and the listener is told null at once.
                if (!startConfig.isDebugMode())
                    listener.onReceived(null);
                else {
                    // In debug mode the bridge receives the query result for this listener.
                    eventManager.get().queryPermanentEvents(null, null, new StoredEventsBridge(this, listener));
                }
                return true;
            }
            default: {
                // Types without a case are logged and reported as not handled by returning false.
                FileLog.e("NotificationApi", "message %s is not supported", type);
                break;
            }
        }
        return false;
    }

    @NonNull
    @Override
    public List<Lazy<ApiPlugin>> getPlugins() {
        // Lazy components are listed without being instantiated; the order of add calls sets the
        // order of the returned list.
        return new PluginListBuilder().
                add(eventManager).
                add(notifyApiSettings).
                add(sharedObject).
                add(gcmRegistrar).
                add(eventStorage).
                add(actionExecutor).
                add(notifyManager).
                add(appStateTracker).
                add(networkManager).
                add(notifyDownloadManager).
                add(componentCallbacksListener).
                add(installReferrerComponent).
                build();
    }

    @Override
    public void initialize() {
        // Each type here has a case in handleMessage; a new message type needs both a case and an
        // entry in this list, or its messages will never reach the handler.
        bus.register(Arrays.asList(
                NOTIFY_API_COLLECT_EVENT,
                NOTIFY_API_COLLECT_EVENT_BATCH,
                NOTIFY_API_SET_PROPERTY,
                NOTIFY_API_SET_PROPERTY_BATCH,
                NOTIFY_API_SET_USER_ID,
                NOTIFY_API_ALLOW_DEVICE_ID_TRACKING,
                NOTIFY_API_REQUEST_PUSH_TOKEN,
                NOTIFY_API_REQUEST_USER_ID,
                NOTIFY_API_QUERY_PERMANENT_EVENTS,
                API_INTERNAL_UNHANDLED_EXCEPTION,
                API_INTERNAL_SILENT_EXCEPTION
        ), this);
    }
}
