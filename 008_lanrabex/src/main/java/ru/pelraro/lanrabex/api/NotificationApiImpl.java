/*
 * Turns public analytics calls (events, properties, user id, device-id tracking, push token and
 * stored-event queries) into message-bus messages, and later handles those same messages to reach
 * the internal components. Each public method checks its input on the caller's thread, packs the
 * arguments into a message and hands it to the api manager's dispatcher. handleMessage later
 * unpacks the message by type and forwards it to the event manager, the settings plugin or the GCM
 * registrar, answering listeners where a reply is wanted. Blocking variants wait on a one-off
 * worker thread until the dispatcher has processed the message. initialize must register the
 * handled message types before any message can reach handleMessage.
 */
package ru.pelraro.lanrabex.api;

import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Pair;

import dagger.Lazy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.inject.Inject;

import ru.pelraro.lanrabex.logic.NotifyPlugin;
import ru.pelraro.lanrabex.message.PushPlugin;
import ru.pelraro.lanrabex.storage.download.ContentStorage;
import ru.pelraro.lanrabex.storage.eventsdb.Event;
import ru.pelraro.lanrabex.storage.eventsdb.EventsListener;
import ru.pelraro.lanrabex.storage.eventsdb.EventsStorage;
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
import ru.pelraro.notify.core.utils.components.MessageBusUtils;
import ru.pelraro.notify.core.utils.components.MessageHandler;

/**
 * Acts both as the public API front and as the bus handler for its own messages, so every public
 * call makes a round trip through the dispatcher before any component does work.
 */
final class NotificationApiImpl implements NotificationApi, ApiGroup, MessageHandler {
    @NonNull
    private final MessageBus messageBus;
    @NonNull
    private final ApiManager apiManager;
    @NonNull
    private final ApplicationModule.ApplicationStartConfig startConfig;

    /**
     * Dagger Lazy wrappers build each component on the first get() and cache it, so a component is
     * created only when a message or accessor first needs it.
     */
    @NonNull
    private final Lazy<InstanceData> instanceData;
    @NonNull
    private final Lazy<AppSessionProvider> appSessionProvider;
    @NonNull
    private final Lazy<ActionExecutor> actionExecutor;
    @NonNull
    private final Lazy<EventManager> eventManager;
    /**
     * Despite the field name, this settings plugin is where user id, device-id tracking and
     * last-user-id lookups are sent.
     */
    @NonNull
    private final Lazy<SettingsPlugin> userManager;
    @NonNull
    private final Lazy<GcmRegistrar> gcmRegistrar;
    @NonNull
    private final Lazy<EventsStorage> eventsDatabase;
    @NonNull
    private final Lazy<PushPlugin> pushPlugin;
    @NonNull
    private final Lazy<NetworkManager> networkManager;
    @NonNull
    private final Lazy<NotifyPlugin> notifyManager;
    @NonNull
    private final Lazy<ContentStorage> notifyDownloadManager;

    /**
     * Only stores the injected dependencies; no component is resolved here because all of them are
     * wrapped in Lazy.
     */
    @Inject
    NotificationApiImpl(@NonNull final MessageBus messageBus,
                        @NonNull final ApiManager apiManager,
                        @NonNull final ApplicationModule.ApplicationStartConfig startConfig,
                        @NonNull final Lazy<InstanceData> instanceData,
                        @NonNull final Lazy<AppSessionProvider> appSessionProvider,
                        @NonNull final Lazy<ActionExecutor> actionExecutor,
                        @NonNull final Lazy<EventManager> eventManager,
                        @NonNull final Lazy<SettingsPlugin> userManager,
                        @NonNull final Lazy<GcmRegistrar> gcmRegistrar,
                        @NonNull final Lazy<EventsStorage> eventsDatabase,
                        @NonNull final Lazy<PushPlugin> pushPlugin,
                        @NonNull final Lazy<NetworkManager> networkManager,
                        @NonNull final Lazy<NotifyPlugin> notifyManager,
                        @NonNull final Lazy<ContentStorage> notifyDownloadManager) {
        this.startConfig = startConfig;
        this.instanceData = instanceData;
        this.appSessionProvider = appSessionProvider;
        this.messageBus = messageBus;
        this.apiManager = apiManager;
        this.actionExecutor = actionExecutor;
        this.eventManager = eventManager;
        this.userManager = userManager;
        this.gcmRegistrar = gcmRegistrar;
        this.eventsDatabase = eventsDatabase;
        this.pushPlugin = pushPlugin;
        this.networkManager = networkManager;
        this.notifyManager = notifyManager;
        this.notifyDownloadManager = notifyDownloadManager;

        // Registration is the last step, so every field is already assigned when the api manager
        // first holds a reference to this group.
        this.apiManager.addApiGroup(this);
    }

    /**
     * An empty key is rejected here on the caller's thread, before any message exists; the value
     * slot is null and realtime is false.
     */
    @Override
    public final void collectEvent(@NonNull final String key) {
        if (TextUtils.isEmpty(key)) {
            throw new IllegalArgumentException("Key must be non null");
        }

        apiManager.getDispatcher().sendMessage(MessageBusUtils.createMultipleArgs(
                BusMessageType.NOTIFY_API_COLLECT_EVENT, key, null, false));
    }

    @Override
    public final void collectEvent(@NonNull final String key, final boolean realtime) {
        if (TextUtils.isEmpty(key)) {
            throw new IllegalArgumentException("Key must be non null");
        }

        apiManager.getDispatcher().sendMessage(MessageBusUtils.createMultipleArgs(
                BusMessageType.NOTIFY_API_COLLECT_EVENT, key, null, realtime));
    }

    @Override
    public final void collectEvent(@NonNull final String key, @NonNull final Object value) {
        if (TextUtils.isEmpty(key)) {
            throw new IllegalArgumentException("Key must be non null");
        }

        apiManager.getDispatcher().sendMessage(MessageBusUtils.createMultipleArgs(
                BusMessageType.NOTIFY_API_COLLECT_EVENT, key, value, false));
    }

    /**
     * All four key-only and key-value overloads build the same three-argument message (key, value,
     * realtime), which handleMessage reads by index 0, 1 and 2.
     */
    @Override
    public final void collectEvent(@NonNull final String key, @NonNull final Object value,
                                   final boolean realtime) {
        if (TextUtils.isEmpty(key)) {
            throw new IllegalArgumentException("Key must be non null");
        }

        apiManager.getDispatcher().sendMessage(MessageBusUtils.createMultipleArgs(
                BusMessageType.NOTIFY_API_COLLECT_EVENT, key, value, realtime));
    }

    /**
     * Delegates with realtime false.
     */
    @Override
    public final void collectEvent(@NonNull final String key,
                                   @NonNull final Bundle params) {
        collectEvent(key, params, false);
    }

    /**
     * Each Bundle entry becomes its own event whose key is the event key with the entry key
     * appended; unlike the other overloads, the event key itself is not checked for emptiness
     * here.
     */
    @Override
    public final void collectEvent(@NonNull final String key,
                                   @NonNull final Bundle params,
                                   final boolean realtime) {
        // With no params the call falls back to a plain event with a null value, so an empty
        // Bundle still records the key.
        if (params == null || params.isEmpty()) {
            apiManager.getDispatcher().sendMessage(MessageBusUtils.createMultipleArgs(
                    BusMessageType.NOTIFY_API_COLLECT_EVENT, key, null, realtime));
            return;
        }

        // A single entry is sent as one event. For example key "screen_" with {"open": 1} becomes
        // event "screen_open" with value 1.
        if (params.size() == 1) {
            final String paramKey = params.keySet().iterator().next();
            final Object paramValue = params.get(paramKey);

            apiManager.getDispatcher().sendMessage(MessageBusUtils.createMultipleArgs(
                    BusMessageType.NOTIFY_API_COLLECT_EVENT, key + paramKey, paramValue, realtime));

        } else {
            // Two or more entries are re-keyed into a new map and sent as one batch message. For
            // example key "k" with {"a": 1, "b": 2} becomes {"ka": 1, "kb": 2}.
            final Map<String, Object> newParams = new HashMap<>();
            final Set<String> paramsKeys = params.keySet();
            for (final String paramKey : paramsKeys) {
                final Object paramValue = params.get(paramKey);
                newParams.put(key + paramKey, paramValue);
            }

            apiManager.getDispatcher().sendMessage(MessageBusUtils.createMultipleArgs(
                    BusMessageType.NOTIFY_API_COLLECT_EVENT_BATCH, newParams, realtime));
        }
    }

    /**
     * String maps go through the same re-keying path as object maps; isProperty false selects the
     * event message types.
     */
    @Override
    public final void collectEventParams(@NonNull final String key,
                                         @NonNull final Map<String, String> params) {
        dispatchEvents(key, params, false, false);
    }

    @Override
    public final void collectEventParams(@NonNull final String key,
                                         @NonNull final Map<String, String> params,
                                         final boolean realtime) {
        dispatchEvents(key, params, false, realtime);
    }

    /**
     * Properties are always sent with realtime false here, so handleMessage picks the non-realtime
     * property type code.
     */
    @Override
    public final void setProperty(@NonNull final String key, @Nullable final Object value) {
        if (TextUtils.isEmpty(key)) {
            throw new IllegalArgumentException("Key must be non null");
        }

        apiManager.getDispatcher().sendMessage(MessageBusUtils.createMultipleArgs(
                BusMessageType.NOTIFY_API_SET_PROPERTY, key, value, false));
    }

    /**
     * Same key-prefixing as the event variants, but isProperty true routes the result to the
     * property message types.
     */
    @Override
    public final void setPropertyObjects(@NonNull final String key,
                                         @NonNull final Map<String, Object> params) {
        dispatchEvents(key, params, true, false);
    }

    /**
     * The map is sent as is, with no key prefix; a null or empty map sends nothing at all.
     */
    @Override
    public final void setPropertyBatch(@NonNull final Map<String, Object> params) {
        if (params == null || params.isEmpty()) {
            return;
        }

        // The handler reads realtime from argument index 1, so the false here is required for the
        // message layout.
        apiManager.getDispatcher().sendMessage(MessageBusUtils.createMultipleArgs(
                BusMessageType.NOTIFY_API_SET_PROPERTY_BATCH, params, false));
    }

    @Override
    public final void setPropertyParams(@NonNull final String key,
                                        @NonNull final Map<String, String> params) {
        dispatchEvents(key, params, true, false);
    }

    @Override
    public final void collectEventObjects(@NonNull final String key,
                                          @NonNull final Map<String, Object> params) {
        dispatchEvents(key, params, false, false);
    }

    @Override
    public final void collectEventObjects(@NonNull final String key,
                                          @NonNull final Map<String, Object> params,
                                          final boolean realtime) {
        dispatchEvents(key, params, false, realtime);
    }

    @Override
    public final void collectEventBatch(@NonNull final Map<String, Object> params) {
        collectEventBatch(params, false);
    }

    /**
     * Like setPropertyBatch, keys are used unchanged and a null or empty map is silently dropped.
     */
    @Override
    public final void collectEventBatch(@NonNull final Map<String, Object> params,
                                        final boolean realtime) {

        if (params == null || params.isEmpty()) {
            return;
        }

        apiManager.getDispatcher().sendMessage(MessageBusUtils.createMultipleArgs(
                BusMessageType.NOTIFY_API_COLLECT_EVENT_BATCH, params, realtime));
    }

    @Override
    public final void setUserId(@Nullable final String userId, final boolean blocking) {
        // When blocking, the message is posted through postAndWait on a fresh single-thread pool,
        // and the caller waits on future.get() until the dispatcher has handled it. Any failure
        // is only logged, so the caller gets no signal that the user id was not applied. An
        // interruption also restores the thread's interrupt flag.
        if (blocking) {
            // A new single-thread pool is created per call and shut down in the finally block, so
            // no worker thread outlives the call.
            final ExecutorService executor = Executors.newFixedThreadPool(1);
            try {
                final Future<?> future = executor.submit(new Runnable() {
                    @Override
                    public final void run() {
                        apiManager.getDispatcher().postAndWait(MessageBusUtils
                                .createOneArg(BusMessageType.NOTIFY_API_SET_USER_ID, userId));
                    }
                });

                future.get();
            } catch (Exception e) {
                // The catch covers both ExecutionException from the task and InterruptedException
                // from future.get().
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                FileLog.e("NotificationApi", "Failed to run setUserId synchronous method", e);
            } finally {
                executor.shutdown();
            }

        } else {
            // The non-blocking path returns right after queuing the message.
            apiManager.getDispatcher().sendMessage(MessageBusUtils.createOneArg(
                    BusMessageType.NOTIFY_API_SET_USER_ID, userId));
        }
    }

    /**
     * The listener is required because the reply arrives only through it, later, from
     * handleMessage.
     */
    @Override
    public final void getLastUserId(@Nullable final LastUserIdListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("Listener must be non null");
        }

        apiManager.getDispatcher().sendMessage(MessageBusUtils.createOneArg(
                BusMessageType.NOTIFY_API_REQUEST_USER_ID, listener));
    }

    /**
     * Reads the instance id directly from the instance data on the caller's thread, without going
     * through the bus.
     */
    @Override
    public final String getInstanceId() {
        return instanceData.get().getId();
    }

    /**
     * Resolves the lazy content storage on the caller's thread and returns it.
     */
    @Override
    public final ContentStorage getNotifyDownloadManager() {
        return notifyDownloadManager.get();
    }

    /**
     * The registration id is read and handed to the listener inside handleMessage, not on the
     * caller's thread.
     */
    @Override
    public final void getPushToken(@Nullable final PushTokenListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("Listener must be non null");
        }

        apiManager.getDispatcher().sendMessage(MessageBusUtils.createOneArg(
                BusMessageType.NOTIFY_API_REQUEST_PUSH_TOKEN, listener));
    }

    /**
     * Follows the same blocking pattern as setUserId: a one-off single-thread pool runs
     * postAndWait and the caller waits on future.get(); failures and interruptions are only
     * logged, with the interrupt flag restored.
     */
    @Override
    public final void allowDeviceIdTracking(final boolean allow, final boolean blocking) {
        if (blocking) {
            final ExecutorService executor = Executors.newFixedThreadPool(1);
            try {
                final Future<?> future = executor.submit(new Runnable() {
                    @Override
                    public final void run() {
                        apiManager.getDispatcher().postAndWait(MessageBusUtils.createOneArg(
                                BusMessageType.NOTIFY_API_ALLOW_DEVICE_ID_TRACKING, allow));
                    }
                });

                future.get();
            } catch (Exception e) {
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                FileLog.e("NotificationApi", "Failed to run allowDeviceIdTracking synchronous " +
                        "method", e);
            } finally {
                executor.shutdown();
            }

        } else {
            // The non-blocking path posts straight to the message bus instead of going through the
            // api manager's dispatcher used by every other sender here.
            messageBus.post(MessageBusUtils.createOneArg(
                    BusMessageType.NOTIFY_API_ALLOW_DEVICE_ID_TRACKING, allow));
        }
    }

    /**
     * Logs an error-level line on every call before returning the lazily built notify plugin.
     */
    @Override
    public final NotifyPlugin getNotifyManagerDebug() {
        FileLog.e("NotificationApi", "Use method *getNotifyManagerDebug* only in debug!");
        return notifyManager.get();
    }

    /**
     * The listener gets null outside debug mode; otherwise it gets a list of Bundles built from
     * the stored events.
     */
    @Override
    public final void queryStoredEvents(@NonNull final StoredEventListener listener) {
        apiManager.getDispatcher().sendMessage(MessageBusUtils.createOneArg(
                BusMessageType.NOTIFY_API_QUERY_PERMANENT_EVENTS, listener));
    }

    /**
     * Runs for the message types registered in initialize; it returns true for each handled type
     * and false for anything else.
     */
    @Override
    public final boolean handleMessage(@NonNull final Message msg) {
        // In debug mode the message is traced in extended form; otherwise tracing is off.
        @SuppressWarnings("unchecked")
        final BusMessageType type = MessageBusUtils.getType(msg, "NotificationApi",
                startConfig.isDebugMode()
                        ? MessageBusUtils.TraceType.EXTENDED
                        : MessageBusUtils.TraceType.NONE);

        // event type codes: 0 event, 2 property, 4 and 6 their realtime variants, 5 error
        switch (type) {
            case NOTIFY_API_COLLECT_EVENT: {
                final String key = MessageBusUtils.getArg(msg, String.class, 0);
                final Object value = MessageBusUtils.getArg(msg, Object.class, 1);
                // The Boolean is unboxed into a primitive; every sender in this class always
                // supplies it as a boolean.
                final boolean realtime = MessageBusUtils.getArg(msg, Boolean.class, 2);

                // Chooses the event type code from the realtime flag, for example realtime true
                // gives 4.
                eventManager.get().collectEvent(key, value, null, realtime ? 4 : 0);

                break;
            }

            case NOTIFY_API_SET_PROPERTY: {
                final String key = MessageBusUtils.getArg(msg, String.class, 0);
                final Object value = MessageBusUtils.getArg(msg, Object.class, 1);
                final boolean realtime = MessageBusUtils.getArg(msg, Boolean.class, 2);

                // Uses the property codes; through setProperty and dispatchEvents the flag can
                // still be true when a property call came from dispatchEvents with realtime set.
                eventManager.get().collectEvent(key, value, null, realtime ? 6 : 2);

                break;
            }

            // Reads the map at index 0 and the flag at index 1, matching the two-argument batch
            // messages built by the senders.
            case NOTIFY_API_SET_PROPERTY_BATCH: {
                final Map<String, Object> params = MessageBusUtils.getArgMap(msg, String.class,
                        Object.class, 0);
                final boolean realtime = MessageBusUtils.getArg(msg, Boolean.class, 1);

                eventManager.get().collectEventBatch(params, null, realtime ? 6 : 2);

                break;
            }

            case NOTIFY_API_COLLECT_EVENT_BATCH: {
                final Map<String, Object> params = MessageBusUtils.getArgMap(msg, String.class,
                        Object.class, 0);
                final boolean realtime = MessageBusUtils.getArg(msg, Boolean.class, 1);

                eventManager.get().collectEventBatch(params, null, realtime ? 4 : 0);

                break;
            }

            case NOTIFY_API_SET_USER_ID: {
                // The user id may be null, so the nullable getter is used and the null is passed
                // on to the settings plugin.
                final String userId = MessageBusUtils.getNullableArg(msg, String.class);
                userManager.get().setUserId(userId);
                break;
            }

            case NOTIFY_API_ALLOW_DEVICE_ID_TRACKING: {
                // Unboxes the single Boolean argument sent by allowDeviceIdTracking.
                final boolean allow = MessageBusUtils.getArg(msg, Boolean.class);
                userManager.get().allowDeviceIdTracking(allow);
                break;
            }

            // An unhandled exception is stored as an error-type event whose value is the formatted
            // stack trace of the throwing thread.
            case API_INTERNAL_UNHANDLED_EXCEPTION: {
                final Pair<Thread, Throwable> info = MessageBusUtils.getArg(msg, Pair.class);
                // The Pair holds the thread first and the throwable second, so the arguments are
                // swapped on purpose for the stack-trace helper.
                final String trace = DebugUtils.exceptionStacktraceToString(info.second,
                        info.first, 500);
                this.eventManager.get().collectEvent("UnhandledException", trace, null, 5);
                break;
            }

            case API_INTERNAL_SILENT_EXCEPTION: {
                final Pair<Thread, Throwable> info = MessageBusUtils.getArg(msg, Pair.class);
                final Thread thread = info.first;
                final Throwable throwable = info.second;

                // Builds a one-line description instead of a full trace. For example thread "main"
                // with throwable message "boom" caused by an IOException gives "main: boom
                // (java.io.IOException)".
                String description = "Throwable is null";

                if (throwable != null) {
                    // With no cause, the throwable's own class name is used, so the parentheses
                    // always name some exception class.
                    Throwable cause = throwable.getCause();

                    if (cause == null) {
                        cause = throwable;
                    }

                    description = String.format(Locale.US, "%s (%s)",
                            throwable.getMessage(),
                            cause.getClass().getName());
                }

                // The thread name is prefixed only when a thread was supplied; a null throwable
                // with a thread named "t1" gives "t1: Throwable is null".
                if (thread != null) {
                    description = String.format(Locale.US, "%s: %s",
                            thread.getName(),
                            description);
                }

                eventManager.get().collectEvent("SilentException", description, null, 5);
                break;
            }

            case NOTIFY_API_REQUEST_PUSH_TOKEN: {
                final PushTokenListener listener = MessageBusUtils
                        .getArg(msg, PushTokenListener.class);
                // Any exception thrown by the application's listener is caught and logged, so it
                // cannot escape into the dispatcher and the case still returns true.
                try {
                    listener.onReceived(gcmRegistrar.get().getRegistrationId());
                } catch (Throwable throwable) {
                    FileLog.e("NotificationApi", "Error in application's push token listener call",
                            throwable);
                }

                break;
            }

            case NOTIFY_API_REQUEST_USER_ID: {
                final LastUserIdListener listener = MessageBusUtils
                        .getArg(msg, LastUserIdListener.class);
                try {
                    // A null result from the settings plugin is reported to the listener as two
                    // nulls; otherwise the pair's user id and its Long value are passed through.
                    final Pair<String, Long> userId = userManager.get().getUserId();
                    if (userId == null) {
                        listener.onReceived(null, null);
                    } else {
                        listener.onReceived(userId.first, userId.second);
                    }
                } catch (Throwable throwable) {
                    FileLog.e("NotificationApi", "Error in application's user id listener call",
                            throwable);
                }

                break;
            }

            case NOTIFY_API_QUERY_PERMANENT_EVENTS: {
                final StoredEventListener listener = MessageBusUtils
                        .getArg(msg, StoredEventListener.class);

                // Outside debug mode the stored events are never queried and the listener is
                // answered with null at once.
                if (!startConfig.isDebugMode()) {
                    listener.onReceived(null);
                    break;
                }

                // The query runs asynchronously; the listener is answered from one of the two
                // callbacks below, not before this case breaks.
                eventManager.get().queryPermanentEvents(null, null,
                        new EventsListener() {
                            @Override
                            public final void onCompleted(final long count, @NonNull final List<Event> events) {
                                // The reported count is only used as the initial capacity after an
                                // int cast; the loop walks the events list itself.
                                final List<Bundle> bundles = new ArrayList<>((int) count);
                                for (Event event : events) {
                                    final Bundle bundle = new Bundle();
                                    bundle.putString("key", event.key);
                                    bundle.putString("value", event.value);
                                    // All values are stored as strings, including count and
                                    // timestamp, so callers read every field with getString.
                                    bundle.putString("count", Integer.toString(event.count));

                                    // min, max and sum are optional: their keys are absent from
                                    // the Bundle when the event has no value for them.
                                    if (event.minValue != null) {
                                        bundle.putString("min", Long.toString(event.minValue));
                                    }

                                    if (event.maxValue != null) {
                                        bundle.putString("max", Long.toString(event.maxValue));
                                    }

                                    if (event.sumValue != null) {
                                        bundle.putString("sum", Long.toString(event.sumValue));
                                    }

                                    bundle.putString("timestamp", Long.toString(event.timestamp));

                                    bundles.add(bundle);
                                }

                                listener.onReceived(bundles);
                            }

                            // A failed query is reported the same way as non-debug mode, with a
                            // null list.
                            @Override
                            public final void onError(final Exception e) {
                                listener.onReceived(null);
                            }
                        });

                break;
            }

            // Logs the unsupported type and returns false so the bus knows this handler did not
            // consume the message.
            default: {
                FileLog.e("NotificationApi", "message %s is not supported", type);
                return false;
            }
        }

        // Reached only after one of the handled cases breaks.
        return true;
    }

    /**
     * Returns every lazily built component as a plugin of this group, in the order listed, without
     * resolving any of them.
     */
    @Override
    public final List<Lazy<ApiPlugin>> getPlugins() {
        return new PluginListBuilder()
                .add(eventManager)
                .add(userManager)
                .add(pushPlugin)
                .add(gcmRegistrar)
                .add(eventsDatabase)
                .add(actionExecutor)
                .add(notifyManager)
                .add(appSessionProvider)
                .add(networkManager)
                .add(notifyDownloadManager)
                .build();
    }

    /**
     * Registers this handler for eleven message types, which match the non-default cases of
     * handleMessage one to one; a message type left out here would never reach its case.
     */
    @Override
    public final void initialize() {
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
                BusMessageType.API_INTERNAL_SILENT_EXCEPTION
        ), this);
    }

    /**
     * Shared by the map-based event and property methods: it validates the key, prefixes each
     * param key with it and picks a single or batch message type from isProperty and the map size.
     */
    private <T> void dispatchEvents(@NonNull final String key,
                                    @NonNull final Map<String, T> params,
                                    final boolean isProperty,
                                    final boolean realtime) {
        if (TextUtils.isEmpty(key)) {
            throw new IllegalArgumentException("Key must be non null");
        }

        // An empty map still sends a single message for the bare key with a null value, unlike the
        // batch methods, which send nothing.
        if (params == null || params.isEmpty()) {
            apiManager.getDispatcher().sendMessage(MessageBusUtils.createMultipleArgs(
                    isProperty
                            ? BusMessageType.NOTIFY_API_SET_PROPERTY
                            : BusMessageType.NOTIFY_API_COLLECT_EVENT,
                    key, null, realtime));
            return;
        }

        // One entry is sent as a single message rather than a batch. For example key "p_" with
        // {"lang": "en"} becomes "p_lang" = "en".
        if (params.size() == 1) {
            final Map.Entry<String, T> entry = params.entrySet().iterator().next();

            apiManager.getDispatcher().sendMessage(MessageBusUtils.createMultipleArgs(
                    isProperty
                            ? BusMessageType.NOTIFY_API_SET_PROPERTY
                            : BusMessageType.NOTIFY_API_COLLECT_EVENT,
                    key + entry.getKey(), entry.getValue(), realtime));

        } else {
            // If two prefixed keys collide, the later entry in map iteration order overwrites the
            // earlier one; with distinct input keys and the same prefix this cannot happen.
            final Map<String, T> newParams = new HashMap<>();

            for (final Map.Entry<String, T> entry : params.entrySet()) {
                newParams.put(key + entry.getKey(), entry.getValue());
            }

            // The realtime flag travels with the batch and selects the realtime type code in
            // handleMessage.
            apiManager.getDispatcher().sendMessage(MessageBusUtils.createMultipleArgs(isProperty
                            ? BusMessageType.NOTIFY_API_SET_PROPERTY_BATCH
                            : BusMessageType.NOTIFY_API_COLLECT_EVENT_BATCH,
                    newParams, realtime));
        }
    }

}
