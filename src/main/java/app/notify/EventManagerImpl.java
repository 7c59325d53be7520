/*
 * Validates named events, tells in-process listeners about them, stores them and schedules their
 * upload to the server. Public collect calls go through the rate limiter and validation, then
 * notify listeners, raise a pending count and pass the event to event storage. Storage later posts
 * a collected message, which lowers the count, may release the lock and reschedules a report.
 * Reports run on delayed dispatcher messages and a repeating alarm, with the last report time and
 * an immediate-event flag kept in key-value storage. initialize registers this object for the bus
 * messages that handleMessage answers; until it runs, collected and upload-result messages are not
 * received here.
 */
package app.notify;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import dagger.Lazy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import ru.pelraro.lanrabex.api.AppStateTracker;
import ru.pelraro.lanrabex.api.EventListenerHandler;
import ru.pelraro.lanrabex.api.EventManager;
import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.requests.EventsApiRequest;
import ru.pelraro.lanrabex.requests.NotifyRequestFactory;
import ru.pelraro.lanrabex.storage.eventsdb.Event;
import ru.pelraro.lanrabex.storage.eventsdb.EventStorage;
import ru.pelraro.lanrabex.storage.eventsdb.EventsListener;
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

/**
 * Receives bus messages that drive event reporting and also serves the public EventManager calls.
 * uncollectedCount decides when the lock taken for immediate events is released.
 */
public final class EventManagerImpl implements MessageHandler, EventManager {

    /**
     * Its dispatcher is cast to an Android Handler to post and cancel the delayed first-report and
     * check-report messages.
     */
    @NonNull
    public final ApiManager apiManager;

    @NonNull
    public final MessageBus messageBus;

    /**
     * Debug mode turns on key-name checks, the shorter default report period and extended message
     * tracing; crash mode turns invalid events into thrown exceptions.
     */
    @NonNull
    public final ApplicationModule.ApplicationStartConfig config;

    /**
     * Maps each event name to its listeners; addListener fills it, notifyListeners reads it and
     * removeEventList takes entries out.
     */
    @NonNull
    public final EventListenerRegistry listenerRegistry = new EventListenerRegistry();

    @NonNull
    public final AppStateTracker appStateTracker;

    /**
     * Dagger Lazy wrappers: each dependency is created on the first get() call, and later calls
     * return the same instance.
     */
    @NonNull
    public final Lazy<AlarmManager> alarmManager;

    /**
     * Holds two keys: events_last_report, the time of the last upload attempt or confirmed upload,
     * and events_has_immediate, the timestamp of the last immediate event, whose presence shortens
     * the report period.
     */
    @NonNull
    public final Lazy<KeyValueStorage> keyValueStorage;

    @NonNull
    public final Lazy<EventStorage> eventStorage;

    @NonNull
    public final Lazy<ActionExecutor> actionExecutor;

    @NonNull
    public final Lazy<NotifyRequestFactory> requestFactory;

    /**
     * Shared by single events, batches and session-time events; property-change events skip it.
     */
    @NonNull
    public final RateLimiter rateLimiter;

    /**
     * Supplies the device-to-server time conversion, the configured upload timeout and the upload
     * feature flag.
     */
    @NonNull
    public final Lazy<NotifyApiSettings> apiSettings;

    /**
     * The lock is acquired with this object as owner when an immediate event is tracked, and
     * released when uncollectedCount reaches zero.
     */
    @NonNull
    public final Lazy<LockManager> lockManager;

    /**
     * Events handed to storage but not yet reported back as collected; trackPendingEvents raises
     * it and EVENT_STORAGE_EVENTS_COLLECTED lowers it, never below zero.
     */
    public int uncollectedCount = 0;

    @Inject
    public EventManagerImpl(@NonNull MessageBus messageBus,
                            @NonNull ApiManager apiManager,
                            @NonNull AppStateTracker appStateTracker,
                            @NonNull ApplicationModule.ApplicationStartConfig config,
                            @NonNull Lazy<AlarmManager> alarmManager,
                            @NonNull Lazy<ActionExecutor> actionExecutor,
                            @NonNull Lazy<KeyValueStorage> keyValueStorage,
                            @NonNull Lazy<EventStorage> eventStorage,
                            @NonNull Lazy<NotifyApiSettings> apiSettings,
                            @NonNull Lazy<NotifyRequestFactory> requestFactory,
                            @NonNull Lazy<LockManager> lockManager) {
        this.apiManager = apiManager;
        this.config = config;
        this.alarmManager = alarmManager;
        this.actionExecutor = actionExecutor;
        this.eventStorage = eventStorage;
        this.messageBus = messageBus;
        this.keyValueStorage = keyValueStorage;
        this.appStateTracker = appStateTracker;
        this.apiSettings = apiSettings;
        this.requestFactory = requestFactory;
        // Built here with 100 rather than injected, so each manager instance has its own limiter.
        this.rateLimiter = new RateLimiter(100);
        this.lockManager = lockManager;
    }

    /**
     * Rejects a key that is empty or longer than 100 characters, then checks the value and every
     * property value with validateValue. Property keys are not checked, a null property value
     * fails the whole event, and in debug mode a badly formed key name is only logged, not
     * rejected.
     */
    public static boolean validateEvent(@NonNull String key,
                                        @Nullable Object value,
                                        @Nullable Map<String, String> properties,
                                        int eventMode,
                                        boolean isDebugMode) {
        if (TextUtils.isEmpty(key) || key.length() > 100) {
            FileLog.e("EventManager", "Empty or too big key: %s", key);
            return false;
        }

        if (isDebugMode) {
            // Key names may contain only letters, digits and '_'
            boolean isValidName = true;
            for (int index = 0; index < key.length(); index++) {
                char symbol = key.charAt(index);
                if (!Character.isLetterOrDigit(symbol) && symbol != '_') {
                    isValidName = false;
                    break;
                }
            }
            if (!isValidName) {
                FileLog.e("EventManager", "Invalid key name: %s (must contain only alphanumeric symbols and '_')", key);
            }
        }

        // With no value and no properties there is nothing to size-check, so a valid key alone is
        // enough.
        if (value == null && properties == null) {
            return true;
        }

        if (value != null && !validateValue(value, eventMode)) {
            return false;
        }

        if (properties != null) {
            for (Map.Entry<String, String> dataEntry : properties.entrySet()) {
                if (dataEntry.getValue() == null || !validateValue(dataEntry.getValue(), eventMode)) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Numbers always pass; anything else is turned into text and limited to 500 characters for
     * internal event modes and 200 otherwise. Example: new int[]{1, 2, 3} becomes "[1, 2, 3]", 9
     * characters, and passes either limit.
     */
    public static boolean validateValue(@NonNull Object value, int eventMode) {
        boolean isValid = false;

        if (value instanceof Number) {
            isValid = true;
        } else {
            String stringValue;
            if (value instanceof String) {
                stringValue = (String) value;
            } else {
                Class<?> clazz = value.getClass();
                // Primitive int and long arrays and String arrays are printed element by element;
                // any other array falls back to toString, which gives the type and hash code
                // rather than the contents.
                if (clazz.isArray()) {
                    Class<?> componentType = clazz.getComponentType();

                    if (componentType == Integer.TYPE) {
                        stringValue = Arrays.toString((int[]) value);
                    } else if (componentType == Long.TYPE) {
                        stringValue = Arrays.toString((long[]) value);
                    } else if (componentType == String.class) {
                        stringValue = Arrays.toString((String[]) value);
                    } else {
                        stringValue = value.toString();
                    }
                } else {
                    stringValue = value.toString();
                }
            }

            int maxSize = Event.isInternal(eventMode)
                    ? 500
                    : 200;

            isValid = stringValue.length() <= maxSize;

            if (!isValid) {
                FileLog.e("EventManager", "Too big value: %s", stringValue);
            }
        }

        return isValid;
    }

    /**
     * Shared path for single events: rate limit, validate, notify listeners, count the event, then
     * store it. The delay argument carries the timestamp passed to storage and, for immediate
     * events, to the immediate flag; listeners get device time instead.
     */
    public void sendEvent(@NonNull String key,
                          @Nullable Object value,
                          @Nullable Map<String, String> properties,
                          @Nullable String parametersJson,
                          long delay,
                          int mode) {
        // Property-change events skip the rate limiter, so they are never dropped for arriving too
        // fast.
        boolean isRateLimited = !Event.isPropertyChange(mode) && isRateLimited();
        if (isRateLimited) {
            return;
        }

        boolean isValid = validateEvent(key, value, properties, mode, config.isDebugMode());
        // An invalid event is dropped without notice, except in crash mode, where it throws.
        if (!isValid) {
            if (config.isCrashMode()) {
                throw new RuntimeException("Not valid key, value or properties for event " + key);
            }
            return;
        }

        long missed = System.currentTimeMillis();

        // Notify listeners
        notifyListeners(key, value, missed);

        // Counting before handing the event to storage keeps a collected report for it from
        // arriving while the count is still lower; the clamp at zero would otherwise swallow that
        // decrement.
        boolean hasImmediateEvents = Event.isImmediately(mode);
        trackPendingEvents(hasImmediateEvents, 1, delay);

        eventStorage.get().addValueEvent(key, value, properties, appStateTracker.getAppState().getSessionId(),
                parametersJson, mode, delay);
    }

    /**
     * For immediate events, stores delayTimestamp as the immediate flag, which makes
     * getReportPeriod return 10 seconds, and takes the lock that is held until all tracked events
     * are collected. The count grows on every call, whether or not the events are immediate.
     */
    public void trackPendingEvents(boolean hasImmediateEvents, int eventsCount, long delayTimestamp) {
        if (hasImmediateEvents) {
            keyValueStorage.get()
                    .putValue("events_has_immediate", delayTimestamp)
                    .commit();
            lockManager.get().acquireLock(this, false, 0);
        }
        uncollectedCount += eventsCount;
    }

    public boolean isRateLimited() {
        // Each call uses up one allowance from the limiter, even when the event then fails
        // validation.
        boolean isRateLimited = !rateLimiter.allow();
        if (isRateLimited) {
            FileLog.e("EventManager", "Too fast event sending detected (discard current)");
        }
        return isRateLimited;
    }

    /**
     * Decides when the next upload runs. With no stored last report it stores now and queues a
     * first report; otherwise it queues a check for the rest of the period. It uploads at once
     * when the period has passed or the stored time lies in the future. Always returns true, so
     * handleMessage counts the message as handled.
     */
    public boolean scheduleNextReport() {
        Long lastReportTimestamp = keyValueStorage.get().getLongValue("events_last_report", null);

        long now = System.currentTimeMillis();
        if (lastReportTimestamp == null) {
            FileLog.v("EventManager", "First event report for instance scheduled");
            keyValueStorage.get().putValue("events_last_report", now).commit();

            // getReportPeriod gives 10000 with the immediate flag and at least 60000 otherwise, so
            // the first delay is 10000 or 20000 ms.
            long delay = Math.min(20000L, getReportPeriod());
            FileLog.v("EventManager", "Schedule first report in %d", delay);

            ((Handler) apiManager.getDispatcher()).removeMessages(BusMessageType.EVENT_MANAGER_CHECK_REPORT.ordinal());
            ((Handler) apiManager.getDispatcher()).removeMessages(BusMessageType.EVENT_MANAGER_FIRST_REPORT.ordinal());

            // Pending check and first-report messages were just cancelled, so only this first
            // report stays queued.
            if (delay == 0) {
                uploadEvents();
            } else {
                ((Handler) apiManager.getDispatcher())
                        .sendEmptyMessageDelayed(BusMessageType.EVENT_MANAGER_FIRST_REPORT.ordinal(), delay);
            }
        } else {
            // Time elapsed since the last report. Example: with a period of 600000 and 200000
            // elapsed, a check is queued in 400000 ms; 700000 elapsed, or a negative value after
            // the clock moved back, gives 0 and an immediate upload.
            long delay = now - lastReportTimestamp;

            boolean isValidDelay = delay >= 0 && delay <= getReportPeriod();
            scheduleCheckReport(isValidDelay ? getReportPeriod() - delay : 0L);
        }

        return true;
    }

    /**
     * Returns 10000 ms while the immediate flag is stored. Otherwise it uses the server upload
     * timeout only when that is at least the default, 60000 ms in debug and 600000 ms otherwise,
     * so the setting can lengthen the period but never shorten it. Example: a timeout of 300000
     * yields 600000 in release and 300000 in debug.
     */
    public long getReportPeriod() {
        String immediateAlarmTimeMs = keyValueStorage.get().getValue("events_has_immediate");
        if (immediateAlarmTimeMs != null) {
            return 10000L;
        }

        Long eventsPeriodMs = apiSettings.get().getUploadEventsTimeout();

        long defaultSettingsValue = config.isDebugMode()
                ? 60000L
                : 600000L;
        boolean isValidEventsPeriodMs = eventsPeriodMs != null
                && eventsPeriodMs > 0L && eventsPeriodMs >= defaultSettingsValue;
        if (!isValidEventsPeriodMs) {
            eventsPeriodMs = defaultSettingsValue;
        }

        return eventsPeriodMs;
    }

    /**
     * Cancels any queued check before queuing a new one, so repeated calls leave one pending
     * check; a zero delay uploads right away instead.
     */
    public void scheduleCheckReport(long delay) {
        FileLog.v("EventManager", "Schedule report in %d", delay);
        ((Handler) apiManager.getDispatcher()).removeMessages(BusMessageType.EVENT_MANAGER_CHECK_REPORT.ordinal());
        if (delay == 0) {
            uploadEvents();
        } else {
            ((Handler) apiManager.getDispatcher()).sendEmptyMessageDelayed(BusMessageType.EVENT_MANAGER_CHECK_REPORT.ordinal(), delay);
        }
    }

    /**
     * With the upload feature off, nothing is sent and false is returned. Otherwise the last
     * report time is stored before the request runs, so the period restarts from this attempt
     * whether or not the upload succeeds.
     */
    public boolean uploadEvents() {
        FileLog.v("EventManager", "Start upload event request");

        boolean isAllowed = apiSettings.get().isFeatureEnabled("notify_upload_events");
        if (isAllowed) {
            keyValueStorage.get()
                    .putValue("events_last_report", System.currentTimeMillis())
                    .commit();
            Utils.safeExecute("EventManager", actionExecutor.get(), requestFactory.get().createEventsRequest());
        }
        return isAllowed;
    }

    /**
     * Looks up listeners by exact event name and passes the value as text, with null staying null.
     * Looping over a copy lets a listener add or remove listeners during the callback without
     * breaking the loop.
     */
    public void notifyListeners(@NonNull String key, @Nullable Object value, @Nullable Long timestamp) {
        List<EventListenerHandler> listeners = listenerRegistry.listeners.get(key);
        if (listeners != null) {
            FileLog.d("EventListenersHandlerDelegate", "Emit event %s (%s) to %s listeners", key, value, listeners.size());
            for (EventListenerHandler listener : new ArrayList<>(listeners)) {
                listener.handleEventWithName(key, value == null ? null : value.toString(), timestamp);
            }
        }
    }

    @Override
    public void collectEvent(@NonNull String key,
                             @Nullable Object value,
                             @Nullable Map<String, String> properties,
                             @Nullable String parametersJson,
                             int options) {
        // The event time is now, converted to server time, and passed on as the delay timestamp.
        long delayTimestamp = apiSettings.get().convertToServerTimeStamp(System.currentTimeMillis());

        sendEvent(key, value, properties, parametersJson, delayTimestamp, options);
    }

    /**
     * Like collectEvent, but the event is recorded at the given device time instead of now.
     */
    public void collectEventAt(@NonNull String key, @Nullable Object value, long timestamp) {
        // Always passes mode 1, with no properties or parameters.
        sendEvent(key, value, null, null, apiSettings.get().convertToServerTimeStamp(timestamp), 1);
    }

    /**
     * Applies the sendEvent checks to every entry, without properties, and rejects the whole batch
     * if the map is null or any entry is invalid. A batch uses one rate-limiter allowance,
     * notifies listeners per entry, adds the entry count to uncollectedCount and is stored with
     * one addMapEvent call; an empty map passes and adds nothing to the count.
     */
    @Override
    public void collectEventBatch(@NonNull final Map<String, Object> events,
                                  @Nullable String parametersJson,
                                  int options) {
        boolean isRateLimited = !Event.isPropertyChange(options) && isRateLimited();
        if (isRateLimited) {
            return;
        }

        boolean isValid = true;
        boolean isDebug = config.isDebugMode();

        if (events != null) {
            for (Map.Entry<String, Object> event : events.entrySet()) {
                if (!validateEvent(event.getKey(), event.getValue(), null, options, isDebug)) {
                    isValid = false;
                    break;
                }
            }
        } else {
            isValid = false;
            FileLog.e("EventManager", "Null event mapping is not allowed");
        }

        if (!isValid) {
            if (config.isCrashMode()) {
                throw new RuntimeException("Not valid key, value or properties for event batch");
            }
            return;
        }

        // Listeners get this device time, while storage gets the same instant converted to server
        // time.
        final long missed = System.currentTimeMillis();

        long delayTimestamp = apiSettings.get().convertToServerTimeStamp(missed);

        for (Map.Entry<String, Object> entry : events.entrySet()) {
            notifyListeners(entry.getKey(), entry.getValue(), missed);
        }

        boolean hasImmediateEvents = Event.isImmediately(options);
        trackPendingEvents(hasImmediateEvents, events.size(), delayTimestamp);

        eventStorage.get().addMapEvent(
                events, appStateTracker.getAppState().getSessionId(), parametersJson, options, delayTimestamp);
    }

    @Override
    public void queryPermanentEvents(@Nullable String offset,
                                     @Nullable String like,
                                     @NonNull EventsListener listener) {
        eventStorage.get().queryPermanentEvents(offset, like, listener);
    }

    @NonNull
    @Override
    public List<Event> queryTemporaryEventsSync(int limit, @Nullable List<Event> fixedEvents) {
        // Zero or negative limits are refused before any storage work.
        if (limit <= 0) {
            throw new IllegalArgumentException("Count must be greater than 0");
        }

        // QueryResult holds the list because the anonymous listener can only capture effectively
        // final locals.
        final QueryResult queryResult = new QueryResult();
        final CountDownLatch latch = new CountDownLatch(1);

        eventStorage.get().queryTempEventsLimited(limit, fixedEvents, new EventsListener() {
            @Override
            public void onCompleted(long totalCount, @NonNull List<Event> events) {
                queryResult.result = events;
                FileLog.d("EventManager", "Storage request completed (count = %d)", events.size());
                latch.countDown();
            }

            @Override
            public void onError(Exception e) {
                // The latch is counted down first so the waiting caller is released even if
                // safeThrow throws.
                latch.countDown();
                DebugUtils.safeThrow("EventManager", "Storage request failed", e);
            }
        });

        try {
            // Waits at most 120000 ms, two minutes; on timeout, error or interruption the result
            // stays unset and an empty list is returned.
            if (!latch.await(120000L, TimeUnit.MILLISECONDS)) {
                DebugUtils.safeThrow("EventManager", "Timeout to storage request expired",
                        new IllegalStateException("Timeout to storage request expired"));
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers further up the stack still see the
            // interruption.
            Thread.currentThread().interrupt();
            FileLog.e("EventManager", "Failed to wait for storage", e);
        }

        final List<Event> result = queryResult.result;
        return result == null ? new ArrayList<Event>() : result;
    }

    /**
     * Registers for the seven message types that handleMessage answers and sets a repeating
     * 12-hour alarm whose action is the periodic-report message. It then checks storage for events
     * still unreported from before; if any exist, it posts a check-report message so that an
     * upload gets scheduled.
     */
    @Override
    public void initialize() {
        messageBus.register(Arrays.asList(BusMessageType.EVENT_MANAGER_PERIODIC_REPORT,
                BusMessageType.EVENT_MANAGER_CHECK_REPORT,
                BusMessageType.EVENT_MANAGER_FIRST_REPORT,
                BusMessageType.EVENT_STORAGE_EVENTS_COLLECTED,
                BusMessageType.APP_STATE_TRACKER_STATE_CHANGED,
                BusMessageType.SERVER_ACTION_RESULT,
                BusMessageType.API_RESET), this);

        FileLog.v("EventManager", "Check unreported events");
        alarmManager.get().createBuilder()
                .setAction(BusMessageType.EVENT_MANAGER_PERIODIC_REPORT.name())
                .setRepeating(true)
                .setTimeout(43200000L)
                .setUp();

        eventStorage.get().queryTempEvents(new EventsListener() {
            @Override
            public void onCompleted(long count, @NonNull List<Event> items) {
                FileLog.v("EventManager", "Unreported events on start count: %d", count);
                if (count > 0) {
                    messageBus.post(MessageBusUtils.createOneArg(
                            BusMessageType.EVENT_MANAGER_CHECK_REPORT, null));
                }
            }

            @Override
            public void onError(Exception e) {
                DebugUtils.safeThrow("EventManager", "Failed to check events count", e);
            }
        });
    }

    /**
     * Returns true when the message was handled; an upload result not owned by an events request,
     * and any type not listed, return false.
     */
    @Override
    public boolean handleMessage(@NonNull Message message) {
        BusMessageType type = MessageBusUtils.getType(message, "EventManager", config.isDebugMode()
                ? MessageBusUtils.TraceType.EXTENDED : MessageBusUtils.TraceType.NONE);

        switch (type) {
            case EVENT_MANAGER_FIRST_REPORT:
                return uploadEvents();

            // The periodic alarm and check messages do not upload directly; they compare the
            // elapsed time against the period.
            case EVENT_MANAGER_CHECK_REPORT:
            case EVENT_MANAGER_PERIODIC_REPORT:
                return scheduleNextReport();

            // Records the session's duration as a foreground or background time event, bypassing
            // validation and listeners. It counts toward uncollectedCount but never takes the
            // lock, and a rate-limited change is skipped yet still reported as handled.
            case APP_STATE_TRACKER_STATE_CHANGED:
                AppSession appSession = MessageBusUtils.getArg(message, AppSession.class);

                if (!isRateLimited()) {
                    long delayTimestamp = apiSettings.get().convertToServerTimeStamp(System.currentTimeMillis());
                    trackPendingEvents(false, 1, delayTimestamp);

                    eventStorage.get().addValueEvent(
                            appSession.foreground
                                    ? "ForegroundTimePerSession"
                                    : "BackgroundTimePerSession",
                            appSession.getDuration(),
                            /*properties*/null,
                            appSession.getSessionId(),
                            /*parametersJson*/null,
                            /*options*/1,
                            delayTimestamp
                    );
                }
                return true;

            case EVENT_STORAGE_EVENTS_COLLECTED:
                // Storage reports how many events it has collected; the clamp below keeps extra
                // reports from driving the count negative.
                int collected = MessageBusUtils.getArg(message, Integer.class);

                uncollectedCount -= collected;
                if (uncollectedCount < 0) {
                    uncollectedCount = 0;
                }

                if (config.isDebugMode()) {
                    FileLog.v("EventManager", "Uncollected event count: %d", uncollectedCount);
                }

                // The immediate-event lock is released once every tracked event has been collected,
                // also when the flag was cleared meanwhile.
                if (uncollectedCount == 0) {
                    lockManager.get().releaseLock(this);
                }

                // Every collected report starts or continues the report schedule.
                scheduleNextReport();

                return true;

            case SERVER_ACTION_RESULT:
                boolean isConsumed = false;

                ResponseBase responseBase = MessageBusUtils.getArg(message, ResponseBase.class);
                FileLog.v("EventManager", "Handle action response: %s", responseBase);

                // Only successful responses owned by an events request are handled; any other
                // response returns false and changes nothing here.
                if (responseBase.isOk() && (responseBase.getOwner() instanceof EventsApiRequest)) {
                    List<Event> uploadedEvents = ((EventsApiRequest) responseBase.getOwner()).getUploadedEvents();

                    FileLog.v("EventManager", "Uploaded events count: %s", uploadedEvents == null ? null : uploadedEvents.size());

                    if (uploadedEvents != null) {
                        FileLog.d("EventManager", "Remove uploaded events count: %d", uploadedEvents.size());
                        // A confirmed upload also resets the last report time before the uploaded
                        // events go back to storage through saveEvents.
                        keyValueStorage.get().putValue("events_last_report", System.currentTimeMillis()).commit();
                        eventStorage.get().saveEvents(uploadedEvents);
                    }

                    // While the immediate flag is still stored, storage is queried again with an
                    // EventCountListener bound to this manager.
                    String immediateEventTimeMs = keyValueStorage.get().getValue("events_has_immediate");
                    if (immediateEventTimeMs != null) {
                        FileLog.v("EventManager", "Check unsent events due to immediate event flag (timestamp: %s)", immediateEventTimeMs);
                        eventStorage.get().queryTempEvents(new EventCountListener(this));
                    }

                    isConsumed = true;
                }

                return isConsumed;

            // Cancels the periodic alarm, removes both stored report keys and flushes event
            // storage.
            case API_RESET:
                FileLog.v("EventManager", "reset state and events");
                alarmManager.get().createBuilder()
                        .setAction(BusMessageType.EVENT_MANAGER_PERIODIC_REPORT.name())
                        .cancel();
                keyValueStorage.get()
                        .removeValue("events_has_immediate")
                        .removeValue("events_last_report")
                        .commit();
                eventStorage.get().flush();
                return true;
        }

        return false;
    }

    /**
     * Creates the list for a name on first use; adding the same handler twice for a name means it
     * is called twice for each event.
     */
    @Override
    public void addListener(@NonNull List<String> event, @NonNull EventListenerHandler eventListenerHandler) {
        for (String name : event) {
            List<EventListenerHandler> handlers = listenerRegistry.listeners.get(name);
            if (handlers == null) {
                handlers = new ArrayList<>();
                listenerRegistry.listeners.put(name, handlers);
            }
            handlers.add(eventListenerHandler);
        }
    }

    /**
     * Removes one registration per name. A name under which the handler is not registered is
     * logged with a stack trace, and the remaining names are still processed; emptied lists stay
     * in the map.
     */
    @Override
    public void removeEventList(@NonNull List<String> event, @NonNull EventListenerHandler eventListenerHandler) {
        for (String name : event) {
            List<EventListenerHandler> handlers = listenerRegistry.listeners.get(name);
            if (handlers == null || !handlers.remove(eventListenerHandler)) {
                FileLog.e("EventListenersHandlerDelegate", new RuntimeException(),
                        "Trying remove listener, but listener not register with this event (%s)", name);
            }
        }
    }

    /**
     * Mutable holder written by the storage callback and read after the latch is released.
     */
    public static class QueryResult {
        public List<Event> result;
    }
}
