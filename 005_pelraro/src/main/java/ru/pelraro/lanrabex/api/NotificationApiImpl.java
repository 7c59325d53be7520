/*
 * Public notification API that checks caller input, packs each call's arguments by position into
 * message-bus messages and sends them through the ApiManager dispatcher. handleMessage later reads
 * those messages back by the same positions and passes them on to EventManager, NotifyApiSettings
 * or GcmRegistrar. Argument order in every createMultipleArgs call must match the indexes read in
 * handleMessage. The constructor adds this object to the ApiManager as an ApiGroup, initialize
 * registers it on the bus for the message types it handles, and getPlugins hands the lazily built
 * components to the manager. Most calls return before their work is done; only the sync variants
 * of setUserId and allowDeviceIdTracking block.
 */
package ru.pelraro.lanrabex.api;

import static ru.pelraro.notify.core.utils.components.MessageBusUtils.createMultipleArgs;
import static ru.pelraro.notify.core.utils.components.MessageBusUtils.getArg;
import static ru.pelraro.notify.core.utils.components.MessageBusUtils.getArgMap;
import static ru.pelraro.notify.core.utils.components.MessageBusUtils.getNullableArg;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import dagger.Lazy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.inject.Inject;

import ru.pelraro.lanrabex.gcm.NotifyGcmHandler;
import ru.pelraro.lanrabex.logic.managers.NotifyManager;
import ru.pelraro.lanrabex.storage.download.NotifyDownloadManager;
import ru.pelraro.lanrabex.storage.eventsdb.Event;
import ru.pelraro.lanrabex.storage.eventsdb.EventStorage;
import ru.pelraro.lanrabex.storage.eventsdb.EventsListener;
import ru.pelraro.lanrabex.utils.InstallReferrerComponent;
import ru.pelraro.lanrabex.utils.events.ActivityLifecycleTracker;
import ru.pelraro.notify.core.api.ApiGroup;
import ru.pelraro.notify.core.api.ApiManager;
import ru.pelraro.notify.core.api.ApiPlugin;
import ru.pelraro.notify.core.api.ApplicationModule.ApplicationStartConfig;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.api.PluginListBuilder;
import ru.pelraro.notify.core.gcm.GcmRegistrar;
import ru.pelraro.notify.core.requests.ActionExecutor;
import ru.pelraro.notify.core.storage.InstanceData;
import ru.pelraro.notify.core.utils.DebugUtils;
import ru.pelraro.notify.core.utils.FileLog;
import ru.pelraro.notify.core.utils.components.BusMessageType;
import ru.pelraro.notify.core.utils.components.MessageBus;
import ru.pelraro.notify.core.utils.components.MessageBusUtils;
import ru.pelraro.notify.core.utils.components.MessageBusUtils.TraceType;
import ru.pelraro.notify.core.utils.components.MessageHandler;

final class NotificationApiImpl implements NotificationApi, ApiGroup, MessageHandler {

    /**
     * Tag for FileLog output and for message type tracing in handleMessage.
     */
    private static final String TAG = "NotificationApi";

    @NonNull
    private final ApiManager apiManager;

    @NonNull
    private final MessageBus messageBus;

    @NonNull
    private final ApplicationStartConfig startConfig;

    @NonNull
    private final Lazy<InstanceData> instanceData;

    @NonNull
    private final Lazy<AppStateTracker> appStateTracker;

    @NonNull
    private final Lazy<ActionExecutor> actionExecutor;

    @NonNull
    private final Lazy<EventManager> eventManager;

    @NonNull
    private final Lazy<NotifyApiSettings> notifyApiSettings;

    @NonNull
    private final Lazy<GcmRegistrar> gcmRegistrar;

    @NonNull
    private final Lazy<EventStorage> eventStorage;

    @NonNull
    private final Lazy<NotifyGcmHandler> gcmHandler;

    @NonNull
    private final Lazy<NetworkManager> networkManager;

    @NonNull
    private final Lazy<NotifyManager> notifyManager;

    @NonNull
    private final Lazy<NotifyDownloadManager> notifyDownloadManager;

    @NonNull
    private final Lazy<ComponentCallbacksListener> componentCallbacksListener;

    @NonNull
    private final Lazy<InstallReferrerComponent> installReferrerComponent;

    /**
     * Held directly rather than lazily, because setTrackingNameMap writes into its fields on the
     * caller's thread.
     */
    @NonNull
    private final ActivityLifecycleTracker trackingNameHolder;

    @Inject
    NotificationApiImpl(@NonNull MessageBus messageBus,
                        @NonNull ApiManager apiManager,
                        @NonNull ApplicationStartConfig startConfig,
                        @NonNull Lazy<InstanceData> instanceData,
                        @NonNull Lazy<AppStateTracker> appStateTracker,
                        @NonNull Lazy<ActionExecutor> actionExecutor,
                        @NonNull Lazy<EventManager> eventManager,
                        @NonNull Lazy<NotifyApiSettings> notifyApiSettings,
                        @NonNull Lazy<GcmRegistrar> gcmRegistrar,
                        @NonNull Lazy<EventStorage> eventStorage,
                        @NonNull Lazy<NotifyGcmHandler> gcmHandler,
                        @NonNull Lazy<NetworkManager> networkManager,
                        @NonNull Lazy<NotifyManager> notifyManager,
                        @NonNull Lazy<NotifyDownloadManager> notifyDownloadManager,
                        @NonNull ActivityLifecycleTracker trackingNameHolder,
                        @NonNull Lazy<ComponentCallbacksListener> componentCallbacksListener,
                        @NonNull Lazy<InstallReferrerComponent> installReferrerComponent) {
        this.startConfig = startConfig;
        this.instanceData = instanceData;
        this.appStateTracker = appStateTracker;
        this.messageBus = messageBus;
        this.apiManager = apiManager;
        this.actionExecutor = actionExecutor;
        this.eventManager = eventManager;
        this.notifyApiSettings = notifyApiSettings;
        this.gcmRegistrar = gcmRegistrar;
        this.eventStorage = eventStorage;
        this.gcmHandler = gcmHandler;
        this.networkManager = networkManager;
        this.notifyManager = notifyManager;
        this.notifyDownloadManager = notifyDownloadManager;
        this.trackingNameHolder = trackingNameHolder;
        this.componentCallbacksListener = componentCallbacksListener;
        this.installReferrerComponent = installReferrerComponent;
        // Runs last, after every field is assigned, so the manager never sees this group with
        // unset dependencies.
        apiManager.addApiGroup(this);
    }

    @Override
    public void collectEvent(@NonNull final String key) {
        // TextUtils.isEmpty rejects an empty string as well as null, so "" also throws despite the
        // message text.
        if (TextUtils.isEmpty(key)) {
            throw new IllegalArgumentException("Key must be non null");
        }
        // Arguments go in slots key, data, params, overrideImportant, read back as indexes 0 to 3
        // in handleMessage. The message is only queued, so the event is recorded later on the
        // dispatcher side.
        apiManager.getDispatcher().sendMessage(createMultipleArgs(
                BusMessageType.NOTIFY_API_COLLECT_EVENT,
                key, null, null, false));
    }

    @Override
    public void collectEvent(@NonNull final String key, final boolean overrideImportant) {
        if (TextUtils.isEmpty(key)) {
            throw new IllegalArgumentException("Key must be non null");
        }
        apiManager.getDispatcher().sendMessage(createMultipleArgs(
                BusMessageType.NOTIFY_API_COLLECT_EVENT,
                key, null, null, overrideImportant));
    }

    @Override
    public void collectEvent(@NonNull final String key, @NonNull final Map<String, String> params) {
        if (TextUtils.isEmpty(key)) {
            throw new IllegalArgumentException("Key must be non null");
        }
        apiManager.getDispatcher().sendMessage(createMultipleArgs(
                BusMessageType.NOTIFY_API_COLLECT_EVENT,
                key, null, params, false));
    }

    @Override
    public void collectEvent(@NonNull String key, @NonNull Map<String, String> params, boolean overrideImportant) {
        if (TextUtils.isEmpty(key)) {
            throw new IllegalArgumentException("Key must be non null");
        }
        apiManager.getDispatcher().sendMessage(createMultipleArgs(
                BusMessageType.NOTIFY_API_COLLECT_EVENT,
                key, null, params, overrideImportant));
    }

    @Override
    public void collectEvent(@NonNull final String key, @NonNull final Object data) {
        if (TextUtils.isEmpty(key)) {
            throw new IllegalArgumentException("Key must be non null");
        }
        apiManager.getDispatcher().sendMessage(createMultipleArgs(
                BusMessageType.NOTIFY_API_COLLECT_EVENT,
                key, data, null, false));
    }

    @Override
    public void collectEvent(@NonNull String key, @NonNull Object data, boolean overrideImportant) {
        if (TextUtils.isEmpty(key)) {
            throw new IllegalArgumentException("Key must be non null");
        }
        apiManager.getDispatcher().sendMessage(createMultipleArgs(
                BusMessageType.NOTIFY_API_COLLECT_EVENT,
                key, data, null, overrideImportant));
    }

    //
    // Old api methods
    //

    @Override
    @Deprecated
    public void collectEvent(@NonNull final String key, @NonNull final Bundle data) {
        // Same as the three-argument Bundle form with overrideImportant set to false.
        collectEvent(key, data, false);
    }

    @Override
    @Deprecated
    public void collectEvent(@NonNull final String key, @NonNull final Bundle data, boolean overrideImportant) {
        // Turns a Bundle into events with no key check here. A null or empty bundle gives one
        // event with no data. One entry is joined to the key with no separator: key "open" and
        // bundle {"screen": x} give event "openscreen" with value x. Several entries become one
        // batch message.
        if (data == null || data.isEmpty()) {
            apiManager.getDispatcher().sendMessage(createMultipleArgs(
                    BusMessageType.NOTIFY_API_COLLECT_EVENT,
                    key, null, null, overrideImportant));
        } else if (data.size() == 1) {
            // With exactly one entry the first key from the iterator is the only key.
            final String bundleKey = data.keySet().iterator().next();
            final Object value = data.get(bundleKey);
            apiManager.getDispatcher().sendMessage(createMultipleArgs(
                    BusMessageType.NOTIFY_API_COLLECT_EVENT,
                    key + bundleKey, value, null, overrideImportant));
        } else {
            // Each entry gets the outer key as prefix; a HashMap keeps no order of the bundle
            // entries.
            final Map<String, Object> events = new HashMap<>();
            for (final String bundleKey : data.keySet()) {
                final Object value = data.get(bundleKey);
                events.put(key + bundleKey, value);
            }
            apiManager.getDispatcher().sendMessage(createMultipleArgs(
                    BusMessageType.NOTIFY_API_COLLECT_EVENT_BATCH,
                    events, overrideImportant));
        }
    }

    @Override
    @Deprecated
    public void collectEventParams(@NonNull String key, @NonNull Map<String, String> data) {
        // Each map entry becomes its own event or batch item keyed key + entry key, not a params
        // map on a single event.
        sendEventOrProperty(key, data, false, false);
    }

    @Override
    @Deprecated
    public void collectEventParams(final String key, @NonNull Map<String, String> data, boolean overrideImportant) {
        sendEventOrProperty(key, data, false, overrideImportant);
    }

    //
    // End of old api methods
    //

    @Override
    public void collectEvent(@NonNull String key, @NonNull Object data, @NonNull Map<String, String> params) {
        // Same slot layout as the other collectEvent forms, this time with both data and params
        // filled in.
        if (TextUtils.isEmpty(key)) {
            throw new IllegalArgumentException("Key must be non null");
        }
        apiManager.getDispatcher().sendMessage(createMultipleArgs(
                BusMessageType.NOTIFY_API_COLLECT_EVENT,
                key, data, params, false));
    }

    @Override
    public void collectEvent(@NonNull String key, @NonNull Object data, @NonNull Map<String, String> params, boolean overrideImportant) {
        if (TextUtils.isEmpty(key)) {
            throw new IllegalArgumentException("Key must be non null");
        }
        apiManager.getDispatcher().sendMessage(createMultipleArgs(
                BusMessageType.NOTIFY_API_COLLECT_EVENT,
                key, data, params, overrideImportant));
    }

    //
    // Old api methods
    //

    @Override
    @Deprecated
    public void collectEventObjects(@NonNull String key, @NonNull Map<String, Object> data) {
        // Object values are flattened the same way as String params by sendEventOrProperty.
        sendEventOrProperty(key, data, false, false);
    }

    @Override
    @Deprecated
    public void collectEventObjects(String key, @NonNull Map<String, Object> data, boolean overrideImportant) {
        sendEventOrProperty(key, data, false, overrideImportant);
    }

    //
    // End of old api methods
    //

    @Override
    public void collectEventBatch(@NonNull final Map<String, Object> events) {
        // Delegates with overrideImportant false.
        collectEventBatch(events, false);
    }

    @Override
    public void collectEventBatch(@NonNull final Map<String, Object> events,
                                  final boolean overrideImportant) {
        // A null or empty batch is dropped silently, unlike the single-key methods, which throw on
        // bad input.
        if (events == null || events.isEmpty()) {
            return;
        }
        // Batch messages carry two slots, the map and the flag, read as indexes 0 and 1.
        apiManager.getDispatcher().sendMessage(createMultipleArgs(
                BusMessageType.NOTIFY_API_COLLECT_EVENT_BATCH,
                events, overrideImportant));
    }

    @Override
    public void setProperty(@NonNull final String key,
                            @Nullable final Object data) {
        if (TextUtils.isEmpty(key)) {
            throw new IllegalArgumentException("Key must be non null");
        }
        // Property messages have only three slots (key, data, flag) and no params slot, matching
        // indexes 0 to 2 in the SET_PROPERTY case.
        apiManager.getDispatcher().sendMessage(createMultipleArgs(
                BusMessageType.NOTIFY_API_SET_PROPERTY,
                key, data, false));
    }

    @Override
    public void setPropertyObjects(@NonNull final String key,
                                   @NonNull final Map<String, Object> properties) {
        // Flattens the map into prefixed property keys; see sendEventOrProperty.
        sendEventOrProperty(key, properties, true, false);
    }

    @Override
    public void setPropertyBatch(@NonNull final Map<String, Object> properties) {
        if (properties == null || properties.isEmpty()) {
            return;
        }
        // The public batch setter always sends overrideImportant as false.
        apiManager.getDispatcher().sendMessage(createMultipleArgs(
                BusMessageType.NOTIFY_API_SET_PROPERTY_BATCH,
                properties, false));
    }

    @Override
    public void setPropertyParams(@NonNull final String key,
                                  @NonNull final Map<String, String> properties) {
        sendEventOrProperty(key, properties, true, false);
    }

    @Override
    public void setUserId(@Nullable final String userId, final boolean sync) {
        // When sync is true the caller blocks until the dispatcher has handled the message.
        if (sync) {
            // A new single-thread pool is made for each blocking call and shut down in the finally
            // block.
            final ExecutorService executor = Executors.newFixedThreadPool(1);
            try {
                executor.submit(new Runnable() {
                    @Override
                    public void run() {
                        // postAndWait blocks the pool thread until the message is handled, and the
                        // outer get() blocks the caller until that thread finishes.
                        apiManager.getDispatcher().postAndWait(
                                MessageBusUtils.createOneArg(BusMessageType.NOTIFY_API_SET_USER_ID, userId));
                    }
                }).get();
            } catch (Exception e) {
                // Interruption, execution failure or any other exception is only logged, so the
                // caller returns normally as if the id had been set.
                FileLog.e(TAG, "Failed to run setUserId synchronous method", e);
            } finally {
                executor.shutdown();
            }
        } else {
            // Non-blocking path: the user id is queued and set later; null is allowed and read
            // with getNullableArg.
            apiManager.getDispatcher().sendMessage(MessageBusUtils.createOneArg(
                    BusMessageType.NOTIFY_API_SET_USER_ID, userId));
        }
    }

    @Override
    public void getLastUserId(@Nullable final LastUserIdListener listener) {
        // Checked on the caller's thread so a missing listener fails at once instead of inside the
        // handler.
        if (listener == null) {
            throw new IllegalArgumentException("Listener must be non null");
        }
        // The listener is invoked later from handleMessage, not on the caller's thread.
        apiManager.getDispatcher().sendMessage(MessageBusUtils.createOneArg(
                BusMessageType.NOTIFY_API_REQUEST_USER_ID, listener));
    }

    @Override
    public String getInstanceId() {
        // Read directly on the caller's thread without the bus; the first call builds
        // InstanceData.
        return instanceData.get().getId();
    }

    @Override
    public NotifyDownloadManager getNotifyDownloadManager() {
        // Returned straight from the lazy holder; the first call creates the manager.
        return notifyDownloadManager.get();
    }

    @Override
    public void getPushToken(@Nullable final PushTokenListener listener) {
        if (listener == null) {
            // Same early null check as getLastUserId.
            throw new IllegalArgumentException("Listener must be non null");
        }
        apiManager.getDispatcher().sendMessage(MessageBusUtils.createOneArg(
                BusMessageType.NOTIFY_API_REQUEST_PUSH_TOKEN, listener));
    }

    @Override
    public void allowDeviceIdTracking(final boolean allow, final boolean sync) {
        if (sync) {
            // Same blocking pattern as setUserId: one-thread pool, wait on the future, log and
            // swallow failures.
            final ExecutorService executor = Executors.newFixedThreadPool(1);
            try {
                executor.submit(new Runnable() {
                    @Override
                    public void run() {
                        apiManager.getDispatcher().postAndWait(
                                MessageBusUtils.createOneArg(BusMessageType.NOTIFY_API_ALLOW_DEVICE_ID_TRACKING, allow));
                    }
                }).get();
            } catch (Exception e) {
                FileLog.e(TAG, "Failed to run allowDeviceIdTracking synchronous method", e);
            } finally {
                executor.shutdown();
            }
        } else {
            // The non-blocking path posts on the message bus directly, not through the ApiManager
            // dispatcher.
            messageBus.post(MessageBusUtils.createOneArg(
                    BusMessageType.NOTIFY_API_ALLOW_DEVICE_ID_TRACKING, allow));
        }
    }

    @Override
    public void setTrackingNameMap(Map<Class, String> classNames) {
        // No message is sent; the map is stored as given, null included, and shared by reference
        // with the tracker.
        final ActivityLifecycleTracker lifecycleTracker = trackingNameHolder;
        lifecycleTracker.classNames = classNames;
        // The fragment tracker may be absent, and then only the activity-level map is updated.
        if (lifecycleTracker.fragmentTracker != null) {
            lifecycleTracker.fragmentTracker.classNames = classNames;
        }
    }

    /**
     * This method can be used for debugging only
     *
     * @return current notify manager instance
     */
    @Override
    public NotifyManager getNotifyManagerDebug() {
        // Logs at error level on every call, whatever the debug mode.
        FileLog.e(TAG, "Use method *getNotifyManagerDebug* only in debug!");
        return notifyManager.get();
    }

    @Override
    public void queryStoredEvents(@NonNull final StoredEventListener listener) {
        // No null check here; the listener is used only when the message is handled.
        apiManager.getDispatcher().sendMessage(MessageBusUtils.
                createOneArg(BusMessageType.NOTIFY_API_QUERY_PERMANENT_EVENTS, listener));
    }

    @Override
    public boolean handleMessage(@NonNull final Message message) {
        // Extended tracing of incoming messages is enabled only in debug mode.
        final TraceType traceType = startConfig.isDebugMode() ? TraceType.EXTENDED : TraceType.NONE;
        final BusMessageType messageType = MessageBusUtils.getType(message, TAG, traceType);
        switch (messageType) {
            case NOTIFY_API_COLLECT_EVENT: {
                // Slot indexes match the argument order used by every NOTIFY_API_COLLECT_EVENT
                // sender above.
                final String key = getArg(message, String.class, 0);
                final Object data = getArg(message, Object.class, 1);
                final Map<String, String> params = getArg(message, Map.class, 2);
                final Boolean overrideImportant = getArg(message, Boolean.class, 3);
                // Events start with no flags; overrideImportant adds bit value 4, so true gives 4
                // and false gives 0.
                int flags = 0;
                if (overrideImportant) {
                    flags |= 4;
                }
                eventManager.get().collectEvent(key, data, params, null, flags);
                return true;
            }
            case NOTIFY_API_COLLECT_EVENT_BATCH: {
                // The batch map is read as String keys to Object values from slot 0, with the flag
                // in slot 1.
                final Map<String, Object> pendingBatch = getArgMap(message, String.class, Object.class, 0);
                final Boolean overrideImportant = getArg(message, Boolean.class, 1);
                int flags = 0;
                if (overrideImportant) {
                    flags |= 4;
                }
                eventManager.get().collectEventBatch(pendingBatch, null, flags);
                return true;
            }
            case NOTIFY_API_SET_PROPERTY: {
                final String key = getArg(message, String.class, 0);
                final Object data = getArg(message, Object.class, 1);
                final boolean overrideImportant = getArg(message, Boolean.class, 2);
                // Properties start from flag value 2 rather than 0; with overrideImportant the
                // value becomes 2 | 4 = 6.
                int flags = 2;
                if (overrideImportant) {
                    flags |= 4;
                }
                eventManager.get().collectEvent(key, data, null, null, flags);
                return true;
            }
            // Same flag scheme as the single property case, 2 or 6, applied to the whole batch.
            case NOTIFY_API_SET_PROPERTY_BATCH: {
                final Map<String, Object> pendingBatch = getArgMap(message, String.class, Object.class, 0);
                final boolean overrideImportant = getArg(message, Boolean.class, 1);
                int flags = 2;
                if (overrideImportant) {
                    flags |= 4;
                }
                eventManager.get().collectEventBatch(pendingBatch, null, flags);
                return true;
            }
            case NOTIFY_API_SET_USER_ID: {
                // The nullable read lets setUserId(null, ...) reach the settings.
                final String userId = getNullableArg(message, String.class);
                notifyApiSettings.get().setUserId(userId);
                return true;
            }
            case NOTIFY_API_ALLOW_DEVICE_ID_TRACKING: {
                // Single-argument message, so no index is given.
                final Boolean allow = getArg(message, Boolean.class);
                notifyApiSettings.get().allowDeviceIdTracking(allow);
                return true;
            }
            case API_INTERNAL_UNHANDLED_EXCEPTION: {
                // The Pair holds the thread first and the throwable second, and both are passed to
                // build a text trace with the limit 500.
                final Pair<Thread, Throwable> uncaughtError = getArg(message, Pair.class);
                final String description = DebugUtils.exceptionStacktraceToString(
                        uncaughtError.second, uncaughtError.first, 500);
                // Recorded as an event with the fixed flag value 5.
                eventManager.get().collectEvent("UnhandledException",
                        description, null, null, 5);
                return true;
            }
            case API_INTERNAL_SILENT_EXCEPTION: {
                final Pair<Thread, Throwable> silentError = getArg(message, Pair.class);
                final Thread thread = silentError.first;
                final Throwable error = silentError.second;
                // Used when the Pair holds no throwable.
                String details = "Throwable is null";
                if (error != null) {
                    // The class name shown comes from the cause when there is one, but the message
                    // always comes from the outer throwable.
                    Throwable throwable = error.getCause();
                    if (throwable == null) {
                        throwable = error;
                    }
                    // Example: thread "main", error message "boom" with an IOException cause gives
                    // "main: boom (java.io.IOException)".
                    details = String.format(Locale.US, "%s (%s)",
                            error.getMessage(),
                            throwable.getClass().getName());
                }
                // The thread name prefix is added only when a thread was supplied.
                if (thread != null) {
                    details = String.format(Locale.US, "%s: %s", thread.getName(), details);
                }
                // Same fixed flag value 5 as unhandled exceptions.
                eventManager.get().collectEvent("SilentException",
                        details, null, null, 5);
                return true;
            }
            case NOTIFY_API_REQUEST_PUSH_TOKEN: {
                final PushTokenListener listener = getArg(message, PushTokenListener.class);
                try {
                    // Reading the token and calling the app's listener share one try, so a failure
                    // in either is logged and the message still counts as handled.
                    final String token = gcmRegistrar.get().getRegistrationId();
                    listener.onReceived(token);
                } catch (Throwable e) {
                    FileLog.e(TAG, "Error in application's push token listener call", e);
                }
                return true;
            }
            case NOTIFY_API_REQUEST_USER_ID: {
                final LastUserIdListener listener = getArg(message, LastUserIdListener.class);
                try {
                    // Settings return the id with a Long alongside, or null when nothing is
                    // stored; null is passed on as two null arguments.
                    final Pair<String, Long> userValue = notifyApiSettings.get().getUserId();
                    if (userValue == null) {
                        listener.onReceived(null, null);
                    } else {
                        listener.onReceived(userValue.first, userValue.second);
                    }
                } catch (Throwable e) {
                    // Any Throwable from the settings or the listener is logged, not rethrown onto
                    // the dispatcher.
                    FileLog.e(TAG, "Error in application's user id listener call", e);
                }
                return true;
            }
            case NOTIFY_API_QUERY_PERMANENT_EVENTS: {
                final StoredEventListener listener = getArg(message, StoredEventListener.class);
                // Outside debug mode the listener gets null at once and no query runs.
                if (!startConfig.isDebugMode()) {
                    listener.onReceived(null);
                    return true;
                }
                // Both filter arguments are null; the listener is called from this callback, so
                // its thread depends on eventManager.
                eventManager.get().queryPermanentEvents(null, null, new EventsListener() {
                    @Override
                    public void onCompleted(final long id, @NonNull final List<Event> events) {
                        final ArrayList<Bundle> result = new ArrayList<>((int) id);
                        for (final Event event : events) {
                            final Bundle eventBundle = new Bundle();
                            // Every field is stored as a string in the Bundle, numbers included.
                            eventBundle.putString("key", event.key);
                            eventBundle.putString("value", event.value);
                            eventBundle.putString("count", Integer.toString(event.count));
                            // min, max and sum are written only when present, so readers must
                            // allow these keys to be missing.
                            if (event.min != null) {
                                eventBundle.putString("min", Long.toString(event.min));
                            }
                            if (event.max != null) {
                                eventBundle.putString("max", Long.toString(event.max));
                            }
                            if (event.sum != null) {
                                eventBundle.putString("sum", Long.toString(event.sum));
                            }
                            eventBundle.putString("timestamp", Long.toString(event.timestamp));
                            result.add(eventBundle);
                        }
                        listener.onReceived(result);
                    }

                    @Override
                    public void onError(final Exception error) {
                        // A failed query is reported as null, the same as a query outside debug
                        // mode.
                        listener.onReceived(null);
                    }
                });
                return true;
            }
            default:
                // Types this switch does not handle are logged and reported as not handled by
                // returning false.
                FileLog.e(TAG, "message %s is not supported", messageType);
                return false;
        }
    }

    @Override
    public List<Lazy<ApiPlugin>> getPlugins() {
        // Twelve lazy components go to the manager as plugins; trackingNameHolder is not one of
        // them.
        return new PluginListBuilder()
                .add(eventManager)
                .add(notifyApiSettings)
                .add(gcmHandler)
                .add(gcmRegistrar)
                .add(eventStorage)
                .add(actionExecutor)
                .add(notifyManager)
                .add(appStateTracker)
                .add(networkManager)
                .add(notifyDownloadManager)
                .add(componentCallbacksListener)
                .add(installReferrerComponent)
                .build();
    }

    @Override
    public void initialize() {
        // These eleven types are exactly the cases in handleMessage, so a new case also needs an
        // entry here to be delivered to this handler.
        messageBus.register(Arrays.asList(
                BusMessageType.NOTIFY_API_COLLECT_EVENT,
                BusMessageType.NOTIFY_API_COLLECT_EVENT_BATCH,
                BusMessageType.NOTIFY_API_SET_PROPERTY,
                BusMessageType.NOTIFY_API_SET_PROPERTY_BATCH,
                BusMessageType.NOTIFY_API_SET_USER_ID,
                BusMessageType.NOTIFY_API_ALLOW_DEVICE_ID_TRACKING,
                BusMessageType.NOTIFY_API_REQUEST_PUSH_TOKEN,
                BusMessageType.NOTIFY_API_REQUEST_USER_ID,
                BusMessageType.NOTIFY_API_QUERY_PERMANENT_EVENTS,
                BusMessageType.API_INTERNAL_UNHANDLED_EXCEPTION,
                BusMessageType.API_INTERNAL_SILENT_EXCEPTION),
                this);
    }

    /**
     * Shared by the old map methods and by setPropertyObjects and setPropertyParams; isProperty
     * chooses the property or event message types. Unlike the Bundle path it throws on an empty
     * key.
     */
    @Deprecated
    private <T> void sendEventOrProperty(final String key,
                                         final Map<String, T> events,
                                         final boolean isProperty,
                                         boolean overrideImportant) {
        if (TextUtils.isEmpty(key)) {
            throw new IllegalArgumentException("Key must be non null");
        }
        // No entries: one message for the bare key, with three slots for a property and four for
        // an event.
        if (events == null || events.isEmpty()) {
            if (isProperty) {
                apiManager.getDispatcher().sendMessage(createMultipleArgs(
                        BusMessageType.NOTIFY_API_SET_PROPERTY,
                        key, null, overrideImportant));
            } else {
                apiManager.getDispatcher().sendMessage(createMultipleArgs(
                        BusMessageType.NOTIFY_API_COLLECT_EVENT,
                        key, null, null, overrideImportant));
            }
        } else if (events.size() == 1) {
            // One entry: the sub key is key + entry key with no separator, so key "cart" and entry
            // {"size": 3} give "cartsize" with value 3.
            final Map.Entry<String, T> event = events.entrySet().iterator().next();
            final String subKey = key + event.getKey();
            final Object value = event.getValue();
            if (isProperty) {
                apiManager.getDispatcher().sendMessage(createMultipleArgs(
                        BusMessageType.NOTIFY_API_SET_PROPERTY,
                        subKey, value, overrideImportant));
            } else {
                apiManager.getDispatcher().sendMessage(createMultipleArgs(
                        BusMessageType.NOTIFY_API_COLLECT_EVENT,
                        subKey, value, null, overrideImportant));
            }
        } else {
            // Several entries: all are sent as one batch whose keys get the same prefix.
            final Map<String, Object> map = new HashMap<>();
            for (final Map.Entry<String, T> entry : events.entrySet()) {
                map.put(key + entry.getKey(), entry.getValue());
            }
            // One batch message type per kind, carrying the map and the flag.
            apiManager.getDispatcher().sendMessage(createMultipleArgs(isProperty ?
                            BusMessageType.NOTIFY_API_SET_PROPERTY_BATCH :
                            BusMessageType.NOTIFY_API_COLLECT_EVENT_BATCH,
                    map, overrideImportant));
        }
    }
}
