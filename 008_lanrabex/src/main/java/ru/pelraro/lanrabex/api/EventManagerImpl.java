/*
 * Validates, rate-limits and stores keyed events, notifies in-process listeners, and schedules
 * their upload through the message bus and a delayed dispatcher. The collect methods check the
 * rate limiter and isValidEvent, then handleCollectedEvent or handleCollectedEventsBatch notify
 * listeners, mark immediate events and pass the events to EventsStorage. handleMessage reacts to
 * storage confirmations, alarms, upload results, app-session changes and resets. processEvents and
 * scheduleReport decide when performEventsUpload runs, based on the last report time kept in
 * key-value storage. initialize must run first so this handler is registered and the periodic
 * alarm is armed.
 */
package ru.pelraro.lanrabex.api;

import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import dagger.Lazy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import ru.pelraro.lanrabex.instance.EventsUploadRequest;
import ru.pelraro.lanrabex.instance.RequestFactory;
import ru.pelraro.lanrabex.storage.eventsdb.Event;
import ru.pelraro.lanrabex.storage.eventsdb.EventsListener;
import ru.pelraro.lanrabex.storage.eventsdb.EventsStorage;
import ru.pelraro.notify.core.api.AlarmManager;
import ru.pelraro.notify.core.api.ApiManager;
import ru.pelraro.notify.core.api.ApplicationModule;
import ru.pelraro.notify.core.requests.ActionExecutor;
import ru.pelraro.notify.core.requests.Utils;
import ru.pelraro.notify.core.requests.response.ResponseBase;
import ru.pelraro.notify.core.storage.KeyValueStorage;
import ru.pelraro.notify.core.storage.LockManager;
import ru.pelraro.notify.core.utils.DebugUtils;
import ru.pelraro.notify.core.utils.FileLog;
import ru.pelraro.notify.core.utils.RateLimiter;
import ru.pelraro.notify.core.utils.components.BusMessageType;
import ru.pelraro.notify.core.utils.components.MessageBus;
import ru.pelraro.notify.core.utils.components.MessageBusUtils;
import ru.pelraro.notify.core.utils.components.MessageHandler;

final class EventManagerImpl implements EventManager, MessageHandler {

    /**
     * Holds the server timestamp of the latest event whose flags pass Event.hasFlagFour. While
     * present, getReportTimeout shortens to 10 s and the lock stays held until storage confirms
     * every event. UnreportedEventsListener clears it once storage reports no events, and
     * API_RESET clears it too.
     */
    static final String EVENTS_HAS_IMMEDIATE_KEY = "events_has_immediate";
    /**
     * Wall-clock millis of the last upload attempt or successful upload. processEvents measures
     * elapsed time from it, and its absence makes the next check a first report.
     */
    static final String EVENTS_LAST_REPORT_KEY = "events_last_report";

    @NonNull
    private final Lazy<AlarmManager> alarmManager;

    @NonNull
    private final ApplicationModule.ApplicationStartConfig config;

    @NonNull
    private final ApiManager apiManager;

    @NonNull
    private final Lazy<ActionExecutor> actionExecutor;

    @NonNull
    private final Lazy<EventsStorage> eventsDatabase;

    @NonNull
    private final Lazy<RequestFactory> requestFactory;

    @NonNull
    private final Lazy<SettingsPlugin> settingsProvider;

    /**
     * Package-private because UnreportedEventsListener posts EVENT_MANAGER_CHECK_REPORT through
     * it.
     */
    @NonNull
    final MessageBus messageBus;

    /**
     * Package-private because UnreportedEventsListener reads and clears EVENTS_HAS_IMMEDIATE_KEY
     * through it.
     */
    @NonNull
    final Lazy<KeyValueStorage> keyValueStorage;

    /**
     * Maps each event key to its listeners; read on every collected event and changed only by
     * addListener and removeEventList.
     */
    @NonNull
    private final ListenerRegistry listenersRegistry = new ListenerRegistry();

    @NonNull
    private final Lazy<LockManager> lockManager;

    @NonNull
    private final AppSessionProvider sessionStateProvider;

    /**
     * Shared by the three collect methods and by session-change events; when allow() refuses, the
     * event is dropped with a log, not queued.
     */
    @NonNull
    private final RateLimiter rateLimiter = new RateLimiter(100);

    /**
     * Events handed to storage but not yet confirmed by EVENT_STORAGE_EVENTS_COLLECTED. It rises
     * by one per stored event, falls by the confirmed count and is floored at 0; reaching 0 lets
     * the immediate-event lock be released.
     */
    private int uncollectedEventCount = 0;

    @Inject
    EventManagerImpl(@NonNull final MessageBus messageBus,
                     @NonNull final ApiManager apiManager,
                     @NonNull final AppSessionProvider appStateTracker,
                     @NonNull final ApplicationModule.ApplicationStartConfig config,
                     @NonNull final Lazy<AlarmManager> alarmManager,
                     @NonNull final Lazy<ActionExecutor> actionExecutor,
                     @NonNull final Lazy<KeyValueStorage> keyValueStorage,
                     @NonNull final Lazy<EventsStorage> eventsDatabase,
                     @NonNull final Lazy<SettingsPlugin> settingsProvider,
                     @NonNull final Lazy<RequestFactory> requestFactory,
                     @NonNull final Lazy<LockManager> lockManager) {
        this.config = config;
        this.alarmManager = alarmManager;
        this.actionExecutor = actionExecutor;
        this.eventsDatabase = eventsDatabase;
        this.messageBus = messageBus;
        this.keyValueStorage = keyValueStorage;
        this.apiManager = apiManager;
        this.sessionStateProvider = appStateTracker;
        this.settingsProvider = settingsProvider;
        this.requestFactory = requestFactory;
        this.lockManager = lockManager;
    }

    /**
     * The server timestamp is taken from the current time before any check. Flags passing
     * Event.hasFlagTwo skip the rate limiter; otherwise a refused allow() drops the event. Invalid
     * events return silently because isValidEvent has already logged the reason.
     */
    @Override
    public final void collectEvent(@NonNull final String key,
                                   @Nullable final Object value,
                                   @Nullable final String bundleId,
                                   final int flags) {
        final long serverTimestamp = settingsProvider.get().convertToServerTimeStamp(System.currentTimeMillis());
        if (!Event.hasFlagTwo(flags) && !rateLimiter.allow()) {
            FileLog.e("EventManager", "Too fast event sending detected (discard current)");
            return;
        }
        if (!isValidEvent(key, value, flags, config.isDebugMode())) {
            return;
        }
        final long receivedAt = System.currentTimeMillis();
        settingsProvider.get().convertToServerTimeStamp(receivedAt);
        handleCollectedEvent(key, value, bundleId, flags, serverTimestamp, receivedAt);
    }

    /**
     * Like collectEvent, but the stored server timestamp comes from the caller's
     * receivedTimestamp, flags are fixed at 1 and no bundle id is stored. Listeners still receive
     * the current time, not receivedTimestamp.
     */
    public final void collectEventAt(@NonNull final String key,
                                     @Nullable final Object value,
                                     final long receivedTimestamp) {
        final long serverTimestamp = settingsProvider.get().convertToServerTimeStamp(receivedTimestamp);
        if (!Event.hasFlagTwo(1) && !rateLimiter.allow()) {
            FileLog.e("EventManager", "Too fast event sending detected (discard current)");
            return;
        }
        if (!isValidEvent(key, value, 1, config.isDebugMode())) {
            return;
        }
        final long receivedAt = System.currentTimeMillis();
        settingsProvider.get().convertToServerTimeStamp(receivedAt);
        handleCollectedEvent(key, value, null, 1, serverTimestamp, receivedAt);
    }

    /**
     * The whole batch uses one rate-limiter slot and is all-or-nothing: a null map or a single
     * invalid entry drops every event. An empty map passes validation and reaches storage with
     * nothing in it.
     */
    @Override
    public final void collectEventBatch(@NonNull final Map<String, Object> eventDataBatch,
                                        @Nullable final String bundleId,
                                        final int flags) {
        if (!Event.hasFlagTwo(flags) && !rateLimiter.allow()) {
            FileLog.e("EventManager", "Too fast event sending detected (discard current)");
            return;
        }

        final boolean debugMode = config.isDebugMode();
        boolean allEventsValid = false;
        if (eventDataBatch == null) {
            FileLog.e("EventManager", "Null event mapping is not allowed");
        } else {
            allEventsValid = true;

            // Stops at the first invalid entry, so later entries are neither checked nor logged.
            for (Map.Entry entry : eventDataBatch.entrySet()) {
                if (!isValidEvent((String) entry.getKey(), entry.getValue(), flags, debugMode)) {
                    allEventsValid = false;
                    break;
                }
            }
        }

        if (!allEventsValid) {
            return;
        }

        final long receivedAt = System.currentTimeMillis();
        final long eventTimestamp = settingsProvider.get().convertToServerTimeStamp(receivedAt);
        handleCollectedEventsBatch(eventDataBatch, flags, bundleId, eventTimestamp, receivedAt);
    }

    @Override
    public final void queryPermanentEvents(@Nullable final String key,
                                           @Nullable final String bundleId,
                                           @NonNull final EventsListener eventsListener) {
        // Results arrive asynchronously on eventsListener; nothing here waits for them.
        eventsDatabase.get().getEventsByKey(key, bundleId, eventsListener);
    }

    /**
     * Turns the callback-based removeEvents into a blocking call, waiting at most 120000 ms (two
     * minutes) for storage to answer. When the callback never supplies a list, because of an
     * error, a timeout or an interrupt, an empty list is returned.
     */
    @NonNull
    @Override
    public final List<Event> queryTemporaryEventsSync(final int count,
                                                      @Nullable final List<Event> excludedEvents) {
        // A zero or negative count is rejected before any storage work.
        if (count <= 0) {
            throw new IllegalArgumentException("Count must be greater than 0");
        }

        // The anonymous listener cannot assign a local variable, so it writes the result into this
        // holder.
        final ResultHolder holder = new ResultHolder();

        final CountDownLatch latch = new CountDownLatch(1);
        eventsDatabase.get().removeEvents(count, excludedEvents, new EventsListener() {
            @Override
            public void onError(@NonNull final Exception exception) {
                // Counting down before safeThrow releases the waiting thread whatever safeThrow
                // does.
                latch.countDown();
                DebugUtils.safeThrow("EventManager", "Storage request failed", exception);
            }

            @Override
            public void onCompleted(final long count,
                                    @NonNull final List<Event> events) {
                // The list is stored before countDown so the waiting thread sees it once await
                // returns.
                holder.events = events;
                FileLog.d("EventManager", "Storage request completed (count = %d)", events.size());
                latch.countDown();
            }
        });

        try {
            if (!latch.await(120000L, TimeUnit.MILLISECONDS)) {
                DebugUtils.safeThrow("EventManager", "Timeout to storage request expired",
                        new IllegalStateException("Timeout to storage request expired"));
            }
        } catch (final InterruptedException e) {
            FileLog.e("EventManager", "Failed to wait for storage", e);
        }

        return (holder.events == null) ? new ArrayList<Event>() : holder.events;
    }

    /**
     * Registers this handler for seven message types, then arms a repeating alarm of 12*60*60*1000
     * = 43200000 ms (12 hours) that fires EVENT_MANAGER_PERIODIC_REPORT. Finally it asks storage
     * for stored events, and a nonzero count posts EVENT_MANAGER_CHECK_REPORT so events left from
     * an earlier run get scheduled. Registration comes first so that posted message finds this
     * handler.
     */
    public final void initialize() {
        messageBus.register(Arrays.asList(
                BusMessageType.EVENT_MANAGER_PERIODIC_REPORT,
                BusMessageType.EVENT_MANAGER_CHECK_REPORT,
                BusMessageType.EVENT_MANAGER_FIRST_REPORT,
                BusMessageType.EVENT_STORAGE_EVENTS_COLLECTED,
                BusMessageType.APP_STATE_TRACKER_STATE_CHANGED,
                BusMessageType.SERVER_ACTION_RESULT,
                BusMessageType.API_RESET
        ), this);
        FileLog.v("EventManager", "Check unreported events");
        alarmManager.get().createBuilder()
                .setAction(BusMessageType.EVENT_MANAGER_PERIODIC_REPORT.name())
                .setRepeating(true)
                .setTimeout(12 * 60 * 60 * 1000L)
                .setUp();
        eventsDatabase.get().getEvents(new EventsListener() {
            @Override
            public void onError(@NonNull final Exception exception) {
                DebugUtils.safeThrow("EventManager", "Failed to check events count", exception);
            }

            @Override
            public void onCompleted(final long count,
                                    @NonNull final List<Event> list) {
                FileLog.v("EventManager", "Unreported events on start count: %d", count);
                if (count > 0) {
                    messageBus.post(MessageBusUtils.createOneArg(BusMessageType.EVENT_MANAGER_CHECK_REPORT, null));
                }
            }
        });
    }

    @Override
    public final boolean handleMessage(@NonNull final Message message) {
        // Debug mode switches bus tracing to EXTENDED for every message this handler receives.
        final BusMessageType type = MessageBusUtils.getType(message, "EventManager", config.isDebugMode() ? MessageBusUtils.TraceType.EXTENDED : MessageBusUtils.TraceType.NONE);
        switch (type) {
            // Cancels the periodic alarm and removes both keys, so the next processEvents treats
            // the next check as a first report, then clears stored events.
            case API_RESET: {
                FileLog.v("EventManager", "reset state and events");
                alarmManager.get().createBuilder()
                        .setAction(BusMessageType.EVENT_MANAGER_PERIODIC_REPORT.name())
                        .cancel();
                keyValueStorage.get()
                        .removeValue(EVENTS_HAS_IMMEDIATE_KEY)
                        .removeValue(EVENTS_LAST_REPORT_KEY)
                        .commit();
                eventsDatabase.get().clear();
                return true;
            }
            case EVENT_MANAGER_FIRST_REPORT: {
                // Sent by the dispatcher after the first-report delay; returns false when the
                // upload feature is disabled.
                return performEventsUpload();
            }
            case EVENT_MANAGER_PERIODIC_REPORT:
            // Both the 12-hour alarm and the delayed check re-run the timing logic instead of
            // uploading directly, so an upload happens only once the report timeout has passed.
            case EVENT_MANAGER_CHECK_REPORT: {
                processEvents();
                return true;
            }
            case EVENT_STORAGE_EVENTS_COLLECTED: {
                final int eventsCount = MessageBusUtils.getArg(message, Integer.class);
                // Example: with 5 uncollected events, a confirmation of 3 leaves 2; a confirmation
                // of 7 gives -2, which is floored to 0.
                uncollectedEventCount = uncollectedEventCount - eventsCount;
                if (uncollectedEventCount < 0) {
                    uncollectedEventCount = 0;
                }
                if (config.isDebugMode()) {
                    FileLog.v("EventManager", "Uncollected event count: %d", uncollectedEventCount);
                }
                // The lock taken for immediate events is released only when every stored event is
                // confirmed and an immediate event is still pending. processEvents then schedules
                // the next report.
                if (uncollectedEventCount == 0 && keyValueStorage.get().getValue(EVENTS_HAS_IMMEDIATE_KEY) != null) {
                    lockManager.get().releaseLock(this);
                }
                processEvents();
                return true;
            }
            case SERVER_ACTION_RESULT: {
                final ResponseBase response = MessageBusUtils.getArg(message, ResponseBase.class);
                FileLog.v("EventManager", "Handle action response: %s", response);
                // Only successful responses owned by an EventsUploadRequest are handled here; any
                // other response returns false.
                if (response.isOk() && (response.getOwner() instanceof EventsUploadRequest)) {
                    final EventsUploadRequest action = (EventsUploadRequest) response.getOwner();
                    final List<Event> events = action.getUploadedEvents();
                    FileLog.v("EventManager", "Uploaded events count: %s", (events == null) ? null : events.size());
                    if (events != null) {
                        final List<Event> uploadedEvents = events;
                        FileLog.d("EventManager", "Remove uploaded events count: %d", uploadedEvents.size());
                        // Stamps a successful upload, so processEvents counts the next timeout
                        // from now.
                        keyValueStorage.get().putValue(EVENTS_LAST_REPORT_KEY, System.currentTimeMillis()).commit();
                        eventsDatabase.get().saveEvents(uploadedEvents);
                    }
                    final String immediateTimestamp = keyValueStorage.get().getValue(EVENTS_HAS_IMMEDIATE_KEY);
                    // Events with the immediate flag may still be stored. The listener either
                    // clears the key or posts another check, which repeats this cycle until
                    // storage reports none.
                    if (immediateTimestamp != null) {
                        // still have unsent events with immediate flag
                        FileLog.v("EventManager", "Check unsent events due to immediate event flag (timestamp: %s)", immediateTimestamp);
                        eventsDatabase.get().getEvents(new UnreportedEventsListener(this));
                    }
                    return true;
                }
                return false;
            }
            case APP_STATE_TRACKER_STATE_CHANGED: {
                final AppSession session = MessageBusUtils.getArg(message, AppSession.class);
                // Session events use the rate limiter without the hasFlagTwo bypass, and a refused
                // event still counts as handled.
                if (!rateLimiter.allow()) {
                    FileLog.e("EventManager", "Too fast event sending detected (discard current)");
                    return true;
                }
                final long serverTimestamp = settingsProvider.get().convertToServerTimeStamp(System.currentTimeMillis());
                // Raised before the store call so the later EVENT_STORAGE_EVENTS_COLLECTED
                // confirmation balances it.
                uncollectedEventCount++;
                final EventsStorage storage = eventsDatabase.get();
                final String key = session.foreground ? "ForegroundTimePerSession" : "BackgroundTimePerSession";
                // Example: a session started 2500000000 ns ago gives 2500000000 / 1000000 = 2500
                // ms. A negative difference throws IllegalArgumentException.
                final long diff = System.nanoTime() - session.startNanoTime;
                if (diff < 0L) {
                    throw new IllegalArgumentException("Diff can't be less than zero");
                }
                final Long durationMillis = diff / 1000000L;
                // The id is created once and kept on the session, so later events of the same
                // session share it.
                if (session.sessionId == null) {
                    session.sessionId = session.sessionIdGenerator.get().generateId();
                }
                storage.addEvent(key, durationMillis, session.sessionId, null, 1, serverTimestamp);
                return true;
            }
            default:
                return false;
        }
    }

    /**
     * Runs only when the "notify_upload_events" feature is enabled. The last-report stamp is
     * written before the request is sent, so the next timeout counts from this attempt even if the
     * request fails. When the feature is disabled it returns false and leaves the stamp untouched.
     */
    private boolean performEventsUpload() {
        FileLog.v("EventManager", "Start upload event request");
        if (settingsProvider.get().isFeatureEnabled("notify_upload_events")) {
            keyValueStorage.get().putValue(EVENTS_LAST_REPORT_KEY, System.currentTimeMillis()).commit();
            Utils.safeExecute("EventManager", actionExecutor.get(), requestFactory.get().createEventsUploadRequest());
            return true;
        }
        return false;
    }

    // Delay between reports: short when an immediate event is pending, otherwise the server timeout
    // but never less than the default one.
    private long getReportTimeout() {
        if (keyValueStorage.get().getValue(EVENTS_HAS_IMMEDIATE_KEY) != null) {
            return 10000L;
        }
        final Long uploadEventsTimeout = settingsProvider.get().getUploadEventsTimeout();
        final long defaultTimeout = config.isDebugMode() ? 60000L : 600000L;
        // The null test comes first so a missing Long is never unboxed. Release example: a server
        // value of 300000 is below the 600000 default, so 600000 is used; 900000 is used as is;
        // null or 0 falls back to 600000.
        return uploadEventsTimeout != null && uploadEventsTimeout > 0L && uploadEventsTimeout >= defaultTimeout
                ? uploadEventsTimeout : defaultTimeout;
    }

    /**
     * Decides when the next upload runs, using EVENTS_LAST_REPORT_KEY and getReportTimeout.
     */
    private void processEvents() {
        final Long lastReport = keyValueStorage.get().getLongValue(EVENTS_LAST_REPORT_KEY, null);
        final long currentTime = System.currentTimeMillis();
        // First report: the current time is stamped, and the upload is delayed by min(20000,
        // timeout). That gives 10000 ms while an immediate event is pending, otherwise 20000 ms,
        // because the defaults are at least 60000. Pending check and first-report messages are
        // removed first, so only one first report is queued.
        if (lastReport == null) {
            FileLog.v("EventManager", "First event report for instance scheduled");
            keyValueStorage.get().putValue(EVENTS_LAST_REPORT_KEY, currentTime).commit();
            final long delay = Math.min(20000L, getReportTimeout());
            FileLog.v("EventManager", "Schedule first report in %d", delay);
            apiManager.getDispatcher().removeMessages(BusMessageType.EVENT_MANAGER_CHECK_REPORT.ordinal());
            apiManager.getDispatcher().removeMessages(BusMessageType.EVENT_MANAGER_FIRST_REPORT.ordinal());
            if (delay == 0L) {
                performEventsUpload();
            } else {
                apiManager.getDispatcher()
                        .sendEmptyMessageDelayed(BusMessageType.EVENT_MANAGER_FIRST_REPORT.ordinal(), delay);
            }
            return;
        }
        // Example: with a 600000 ms timeout and a last report 200000 ms ago, the next report is
        // scheduled in 400000 ms.
        final long elapsed = currentTime - lastReport;
        if (elapsed >= 0L && elapsed <= getReportTimeout()) {
            scheduleReport(getReportTimeout() - elapsed);
            return;
        }
        // last report is too old or lies in the future, report right now
        scheduleReport(0L);
    }

    /**
     * Removing any pending check first leaves a single delayed EVENT_MANAGER_CHECK_REPORT carrying
     * the latest delay. A zero delay uploads at once on the calling thread.
     */
    private void scheduleReport(final long delay) {
        FileLog.v("EventManager", "Schedule report in %d", delay);
        apiManager.getDispatcher().removeMessages(BusMessageType.EVENT_MANAGER_CHECK_REPORT.ordinal());
        if (delay == 0L) {
            performEventsUpload();
        } else {
            apiManager.getDispatcher()
                    .sendEmptyMessageDelayed(BusMessageType.EVENT_MANAGER_CHECK_REPORT.ordinal(), delay);
        }
    }

    /**
     * Accepts keys of 1 to 100 characters. In debug mode it also checks key characters, but a bad
     * character is only logged and never rejects the event. Values must render to at most 200
     * characters, or 500 when Event.allowsLongValue(flags) holds; null, Integer and Long values
     * always pass.
     */
    private static boolean isValidEvent(@NonNull final String key,
                                        @Nullable final Object value,
                                        final int flags,
                                        final boolean debugMode) {
        if (!TextUtils.isEmpty(key)) {
            final int length = key.length();
            Event.allowsLongValue(flags);
            // Keys over 100 characters fall through, like empty keys, to the rejection log at the
            // end.
            if (length <= 100) {
                if (debugMode) {
                    boolean validKeyName = !TextUtils.isEmpty(key);
                    for (int index = 0; validKeyName && index < key.length(); index++) {
                        final char symbol = key.charAt(index);
                        if (!Character.isLetterOrDigit(symbol) && symbol != '_') {
                            validKeyName = false;
                        }
                    }
                    if (!validKeyName) {
                        FileLog.e("EventManager",
                                "Invalid key name: %s (must contain only alphanumeric symbols and '_')", key);
                    }
                }
                // A null value passes without a length check.
                if (value == null) {
                    return true;
                }
                final int maxValueLength = Event.allowsLongValue(flags) ? 500 : 200;
                if (value instanceof String) {
                    final String stringValue = (String) value;
                    final boolean valid = stringValue.length() <= maxValueLength;
                    if (!valid) {
                        FileLog.e("EventManager", "Too big value: %s", stringValue);
                    }
                    return valid;
                }
                // Integer and Long pass whatever their digit count.
                if (value instanceof Integer || value instanceof Long) {
                    return true;
                }
                final String stringValue;
                final Class<?> valueClass = value.getClass();
                // int, long and String arrays are measured by Arrays.toString; for example new
                // int[]{1, 2, 3} becomes "[1, 2, 3]", 9 characters. Any other array uses its
                // Object.toString form.
                if (valueClass.isArray()) {
                    final Class<?> componentType = valueClass.getComponentType();
                    if (componentType == int.class) {
                        stringValue = Arrays.toString((int[]) value);
                    } else if (componentType == long.class) {
                        stringValue = Arrays.toString((long[]) value);
                    } else if (componentType == String.class) {
                        stringValue = Arrays.toString((String[]) value);
                    } else {
                        stringValue = value.toString();
                    }
                } else {
                    stringValue = value.toString();
                }
                final boolean valid = stringValue.length() <= maxValueLength;
                if (!valid) {
                    FileLog.e("EventManager", "Too big value: %s", stringValue);
                }
                return valid;
            }
        }
        FileLog.e("EventManager", "Empty or too big key: %s", key);
        return false;
    }

    /**
     * Handles a validated batch: notifies each key's listeners, marks an immediate upload if the
     * flags ask for one, raises the counter by the batch size and stores all entries in one call
     * with a shared timestamp and session.
     */
    private void handleCollectedEventsBatch(@NonNull final Map<String, Object> eventDataBatch,
                                            final int flags,
                                            @Nullable final String bundleId,
                                            final long eventTimestamp,
                                            final long receivedAt) {
        for (Map.Entry<String, Object> entry : eventDataBatch.entrySet()) {
            final String key = entry.getKey();
            final Object value = entry.getValue();
            final List<NotificationListener> listenerList = listenersRegistry.listenersByKey.get(key);
            if (listenerList != null) {
                FileLog.d("EventListenersHandlerDelegate", "Emit event %s (%s) to %s listeners", key, value, listenerList.size());
                // Iterates over a copy so a listener can add or remove listeners during its
                // callback without breaking this loop.
                for (NotificationListener listener : new ArrayList<>(listenerList)) {
                        listener.onNotification(key, (value == null) ? null : value.toString(), receivedAt);
                }
            }
        }

        final boolean immediateUploadRequired = Event.hasFlagFour(flags);
        final int eventsCount = eventDataBatch.size();
        if (immediateUploadRequired) {
            // Each newer immediate batch overwrites the stored timestamp, and the lock is acquired
            // until EVENT_STORAGE_EVENTS_COLLECTED brings the counter back to 0.
            keyValueStorage.get()
                    .putValue(EVENTS_HAS_IMMEDIATE_KEY, eventTimestamp)
                    .commit();

            lockManager.get().acquireLock(this, false, 0);
        }
        uncollectedEventCount += eventsCount;
        final EventsStorage storage = eventsDatabase.get();
        final AppSession session = sessionStateProvider.getSession();
        if (session.sessionId == null) {
            session.sessionId = session.sessionIdGenerator.get().generateId();
        }
        storage.addEventWithParams(eventDataBatch, session.sessionId, bundleId, flags, eventTimestamp);
    }

    /**
     * Single-event version of handleCollectedEventsBatch: notifies listeners, marks an immediate
     * upload when Event.hasFlagFour holds, counts one uncollected event and stores it under the
     * current session id.
     */
    private void handleCollectedEvent(@NonNull final String key,
                                      @Nullable final Object value,
                                      @Nullable final String bundleId,
                                      final int flags,
                                      final long eventTimestamp,
                                      final long receivedAt) {
        final List<NotificationListener> listenerList = listenersRegistry.listenersByKey.get(key);
        if (listenerList != null) {
            FileLog.d("EventListenersHandlerDelegate", "Emit event %s (%s) to %s listeners", key, value, listenerList.size());
            // Copying the list keeps the iteration stable if a listener changes the registry from
            // its callback.
            for (NotificationListener listener : new ArrayList<>(listenerList)) {
                    listener.onNotification(key, (value == null) ? null : value.toString(), receivedAt);
            }
        }
        final boolean immediateUploadRequired = Event.hasFlagFour(flags);
        if (immediateUploadRequired) {
            keyValueStorage.get()
                    .putValue(EVENTS_HAS_IMMEDIATE_KEY, eventTimestamp)
                    .commit();

            // Held until every stored event is confirmed; EVENT_STORAGE_EVENTS_COLLECTED releases
            // it.
            lockManager.get().acquireLock(this, false, 0);
        }
        uncollectedEventCount++;
        final EventsStorage storage = eventsDatabase.get();
        final AppSession session = sessionStateProvider.getSession();
        if (session.sessionId == null) {
            session.sessionId = session.sessionIdGenerator.get().generateId();
        }
        storage.addEvent(key, value, session.sessionId, bundleId, flags, eventTimestamp);
    }

    /**
     * Carries the storage result from the callback thread to the thread blocked in
     * queryTemporaryEventsSync.
     */
    static final class ResultHolder {

        List<Event> events;
    }

    /**
     * A listener list is created on a key's first registration. Adding the same listener twice
     * stores it twice, so it is notified twice per event.
     */
    @Override
    public final void addListener(@NonNull final List<String> keys,
                                  @NonNull final NotificationListener listener) {
        for (String key : keys) {
            List<NotificationListener> listenerList = listenersRegistry.listenersByKey.get(key);
            if (listenerList == null) {
                listenerList = new ArrayList<>();
                listenersRegistry.listenersByKey.put(key, listenerList);
            }
            listenerList.add(listener);
        }
    }

    /**
     * Removes one occurrence per key. A key without that listener is logged with a
     * RuntimeException for its stack trace but does not throw, and emptied lists stay in the
     * registry.
     */
    @Override
    public final void removeEventList(@NonNull final List<String> keys,
                                      @NonNull final NotificationListener listener) {
        for (String key : keys) {
            List<NotificationListener> listenerList = listenersRegistry.listenersByKey.get(key);
            if (listenerList == null || !listenerList.remove(listener)) {
                FileLog.e("EventListenersHandlerDelegate", new RuntimeException(),
                        "Trying remove listener, but listener not register with this event (%s)", key);
            }
        }
    }
}
