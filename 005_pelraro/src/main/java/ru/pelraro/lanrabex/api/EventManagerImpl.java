/*
 * Checks named analytics events, passes them to in-process listeners, and stores them through
 * EventStorage under the current session id. It then schedules their upload on a handler timer.
 * Bus messages drive the rest: EVENT_STORAGE_EVENTS_COLLECTED lowers a pending count and checks
 * the report schedule, the check and periodic messages work out the next delay from the stored
 * last-report time, and SERVER_ACTION_RESULT passes uploaded events back to storage. An
 * "events_has_immediate" key-value marker cuts the upload interval to ten seconds. initialize must
 * run first, because it registers for these messages and sets the repeating alarm.
 */
package ru.pelraro.lanrabex.api;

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

import ru.pelraro.lanrabex.requests.EventsApiRequest;
import ru.pelraro.lanrabex.requests.NotifyRequestFactory;
import ru.pelraro.lanrabex.storage.eventsdb.Event;
import ru.pelraro.lanrabex.storage.eventsdb.EventStorage;
import ru.pelraro.lanrabex.storage.eventsdb.EventsListener;
import ru.pelraro.notify.core.api.AlarmManager;
import ru.pelraro.notify.core.api.ApiManager;
import ru.pelraro.notify.core.api.ApplicationModule;
import ru.pelraro.notify.core.requests.ActionExecutor;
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
 * Serves as both the public EventManager API and a bus MessageHandler. Most collaborators are
 * dagger Lazy wrappers, so each one is resolved on its first get() and not at construction.
 */
final class EventManagerImpl implements EventManager, MessageHandler {
    private static final String EVENT_MANAGER_TAG = "EventManager";

    /**
     * Used to register for bus messages in initialize and to post EVENT_MANAGER_CHECK_REPORT from
     * storage callbacks.
     */
    final MessageBus messageBus;
    /**
     * Holds the two persistent markers this class reads and writes: "events_last_report"
     * (wall-clock millis of the last upload start) and "events_has_immediate" (a server
     * timestamp).
     */
    final Lazy<KeyValueStorage> keyValueStorage;

    private final Lazy<EventStorage> eventStorage;
    private final Lazy<NotifyApiSettings> settings;
    private final Lazy<AlarmManager> alarmManager;
    private final Lazy<ActionExecutor> actionExecutor;
    private final Lazy<NotifyRequestFactory> requestFactory;
    private final Lazy<LockManager> lockManager;

    private final AppStateTracker appStateTracker;
    private final ApiManager apiManager;

    private final ApplicationModule.ApplicationStartConfig startConfig;
    /**
     * One limiter shared by all three collect paths and the session-duration message, so a burst
     * on any path counts against the others. When allow() is false the event is dropped with only
     * a log line.
     */
    private final RateLimiter rateLimiter = new RateLimiter(100);
    /**
     * Maps an event name to the listeners for that exact name. addListener and removeEventList
     * fill it, and emitEvent reads it.
     */
    private final ListenerRegistry listeners = new ListenerRegistry();

    /**
     * Events handed to storage but not yet reported back by EVENT_STORAGE_EVENTS_COLLECTED. When
     * the count reaches zero while the lock taken for immediate events is held, that lock is
     * released.
     */
    private int uncollectedCount = 0;
    /**
     * Set when an immediate-flagged event acquires the lock, and cleared when the lock is
     * released. The release therefore runs only after an acquire, and at most once per clear.
     */
    private boolean immediateLockHeld = false;

    /**
     * Only stores the dependencies. Nothing is registered on the bus and no alarm exists until
     * initialize() runs.
     */
    @Inject
    EventManagerImpl(@NonNull MessageBus messageBus,
                     @NonNull ApiManager apiManager,
                     @NonNull AppStateTracker appStateTracker,
                     @NonNull ApplicationModule.ApplicationStartConfig startConfig,
                     @NonNull Lazy<AlarmManager> alarmManager,
                     @NonNull Lazy<ActionExecutor> actionExecutor,
                     @NonNull Lazy<KeyValueStorage> keyValueStorage,
                     @NonNull Lazy<EventStorage> eventStorage,
                     @NonNull Lazy<NotifyApiSettings> settings,
                     @NonNull Lazy<NotifyRequestFactory> requestFactory,
                     @NonNull Lazy<LockManager> lockManager) {
        this.startConfig = startConfig;
        this.alarmManager = alarmManager;
        this.eventStorage = eventStorage;
        this.actionExecutor = actionExecutor;
        this.messageBus = messageBus;
        this.keyValueStorage = keyValueStorage;
        this.apiManager = apiManager;
        this.appStateTracker = appStateTracker;
        this.settings = settings;
        this.requestFactory = requestFactory;
        this.lockManager = lockManager;
    }

    /**
     * Runs a fixed pipeline: rate limit, then key and value checks, then listener notification,
     * then the immediate marker and lock, then the asynchronous write to storage. Any failed step
     * returns silently after at most a log line.
     */
    @Override
    public final void collectEvent(@NonNull final String name,
                                   @Nullable final Object value,
                                   @Nullable final Map<String, String> optional,
                                   @Nullable final String metadata,
                                   final int flags) {
        // The time is converted to server time before any check, and the same value is used for
        // the stored event and for the immediate marker.
        long timestamp = settings.get().convertToServerTimeStamp(System.currentTimeMillis());

        // Events whose flags pass hasFlagTwo skip the rate limiter completely, so they are never
        // dropped for arriving too fast.
        if (!Event.hasFlagTwo(flags)) {
            boolean exceedsRateLimit;
            if (!rateLimiter.allow()) {
                FileLog.e(EVENT_MANAGER_TAG, "Too fast event sending detected (discard current)");
                exceedsRateLimit = true;
            } else {
                exceedsRateLimit = false;
            }

            if (exceedsRateLimit) {
                return;
            }
        }

        boolean isValidEvent;
        final boolean isDebugMode = this.startConfig.isDebugMode();
        // The key must be non-empty and at most 100 characters. Both branches of the flag choose
        // 100, so flag one does not change the key limit. A 101-character name logs "Empty or too
        // big key" and the event is dropped.
        if (!TextUtils.isEmpty(name) && ((name.length()) <= (Event.hasFlagOne(flags) ? 100 : 100))) {
            // The character check runs only in debug mode, and a failing name is only logged. For
            // example, "screen-open" logs the error because of '-', but the event is still
            // collected.
            if (isDebugMode) {
                boolean validName = true;
                if (!TextUtils.isEmpty(name)) {
                    for (int i = 0; i < name.length(); i++) {
                        final char c = name.charAt(i);
                        if (!Character.isLetterOrDigit(c) && c != '_') {
                            validName = false;
                            break;
                        }
                    }
                } else {
                    validName = false;
                }

                if (!validName) {
                    FileLog.e(EVENT_MANAGER_TAG, "Invalid key name: %s (must contain only alphanumeric symbols and '_')", name);
                }
            }

            boolean valid = true;

            // A null value together with a null optional map skips every check, so a name-only
            // event is valid.
            if (value != null || optional != null) {
                if (value != null) {
                    boolean okValue;
                    // Numbers are accepted at any magnitude, because their text length is never
                    // measured here.
                    if (value instanceof Number) {
                        okValue = true;
                    } else if (value instanceof String) {
                        // Strings may have up to 200 characters, or 500 when hasFlagOne is set. A
                        // 300-character string passes only with that flag.
                        final int maxLength = Event.hasFlagOne(flags) ? 500 : 200;
                        final String strValue = (String) value;
                        okValue = strValue.length() <= maxLength;
                        if (!okValue) {
                            FileLog.e(EVENT_MANAGER_TAG, "Too big value: %s", strValue);
                        }
                    } else {
                        final Class<?> clazz = value.getClass();
                        String strValue;
                        // Other types are measured by their string form. int, long and String
                        // arrays use Arrays.toString, so new int[]{1, 2} is measured as "[1, 2]",
                        // which is 6 characters. Any other array falls back to Object.toString,
                        // which gives the type and hash rather than the elements.
                        if (clazz.isArray()) {
                            final Class<?> componentType = clazz.getComponentType();
                            if (componentType == int.class) {
                                strValue = Arrays.toString((int[]) value);
                            } else if (componentType == long.class) {
                                strValue = Arrays.toString((long[]) value);
                            } else if (componentType == String.class) {
                                strValue = Arrays.toString((String[]) value);
                            } else {
                                strValue = value.toString();
                            }
                        } else {
                            strValue = value.toString();
                        }
                        okValue = strValue.length() <= (Event.hasFlagOne(flags) ? 500 : 200);
                        if (!okValue) {
                            FileLog.e(EVENT_MANAGER_TAG, "Too big value: %s", strValue);
                        }
                    }
                    valid = okValue;
                }

                // The optional map is checked only if the main value passed. Map keys are never
                // checked. A null entry value rejects the whole event, and the first failing entry
                // ends the loop.
                if (valid && optional != null) {
                    for (Map.Entry<String, String> entry : optional.entrySet()) {
                        // Each value is read as Object so the same type dispatch and length limits
                        // as for the main value apply.
                        final Object o = entry.getValue();
                        final boolean okValue;
                        if (o == null) {
                            okValue = false;
                        } else if (o instanceof Number) {
                            okValue = true;
                        } else if (o instanceof String) {
                            final int maxLength = Event.hasFlagOne(flags) ? 500 : 200;
                            final String strValue = (String) o;
                            okValue = strValue.length() <= maxLength;
                            if (!okValue) {
                                FileLog.e(EVENT_MANAGER_TAG, "Too big value: %s", strValue);
                            }
                        } else {
                            final Class<?> clazz = o.getClass();
                            String strValue;
                            if (clazz.isArray()) {
                                final Class<?> componentType = clazz.getComponentType();
                                if (componentType == int.class) {
                                    strValue = Arrays.toString((int[]) o);
                                } else if (componentType == long.class) {
                                    strValue = Arrays.toString((long[]) o);
                                } else if (componentType == String.class) {
                                    strValue = Arrays.toString((String[]) o);
                                } else {
                                    strValue = o.toString();
                                }
                            } else {
                                strValue = o.toString();
                            }
                            okValue = strValue.length() <= (Event.hasFlagOne(flags) ? 500 : 200);
                            if (!okValue) {
                                FileLog.e(EVENT_MANAGER_TAG, "Too big value: %s", strValue);
                            }
                        }
                        if (!okValue) {
                            valid = false;
                            break;
                        }
                    }
                }
            }
            isValidEvent = valid;
        } else {
            isValidEvent = false;
            FileLog.e(EVENT_MANAGER_TAG, "Empty or too big key: %s", name);
        }

        // Rejected events return before any side effect, so they reach neither the listeners nor
        // storage, and they leave uncollectedCount unchanged.
        if (!isValidEvent) {
            return;
        }

        // Listeners receive this local wall-clock time, while storage receives the converted
        // server timestamp computed above.
        final long creationTime = System.currentTimeMillis();
        // Listeners are called synchronously on the caller's thread before the write to storage
        // starts, so they see the event even if storing it fails later.
        emitEvent(name, value, creationTime);

        // For immediate events the marker is written and committed, and a lock is acquired. From
        // then on getUploadTimeout returns 10000 ms until the marker is removed.
        if (Event.hasFlagFour(flags)) {
            // store timestamp that we have immediate event
            keyValueStorage.get().putValue("events_has_immediate", timestamp).commit();
            lockManager.get().acquireLock(this, false, 0);
            immediateLockHeld = true;
        }

        // The counter is raised before addEvent so it already includes this event when storage
        // later reports it through EVENT_STORAGE_EVENTS_COLLECTED.
        uncollectedCount++;
        final EventStorage storage = eventStorage.get();
        final AppSession session = appStateTracker.getState();
        // The session id is created lazily on the first stored event and written into the shared
        // AppSession, so later events in the same session reuse it.
        if (session.id == null) {
            session.id = session.sessionIdGenerator.get().generateId();
        }
        storage.addEvent(name, value, optional,
                session.id, metadata, flags, timestamp);
    }

    /**
     * Works like collectEvent but takes the event time from the caller and has no optional map or
     * metadata. Every flag check uses the constant 1, so rate limiting, the length limits and the
     * immediate handling behave the same on every call, and the stored event also carries flags 1.
     */
    public final void collectEventAt(@NonNull final String name,
                                     @Nullable final Object value,
                                     final long timestamp) {
        // This timestamp comes from the caller's time, not the current time. It is stored with the
        // event and, if the immediate branch runs, in the marker.
        long uploadTime = settings.get().convertToServerTimeStamp(timestamp);

        if (!Event.hasFlagTwo(1)) {
            boolean exceedsRateLimit;
            if (!rateLimiter.allow()) {
                FileLog.e(EVENT_MANAGER_TAG, "Too fast event sending detected (discard current)");
                exceedsRateLimit = true;
            } else {
                exceedsRateLimit = false;
            }

            if (exceedsRateLimit) {
                return;
            }
        }

        boolean isValidEvent;
        final boolean isDebugMode = this.startConfig.isDebugMode();
        if (!TextUtils.isEmpty(name) && ((name.length()) <= (Event.hasFlagOne(1) ? 100 : 100))) {
            if (isDebugMode) {
                boolean validName = true;
                if (!TextUtils.isEmpty(name)) {
                    for (int i = 0; i < name.length(); i++) {
                        final char c = name.charAt(i);
                        if (!Character.isLetterOrDigit(c) && c != '_') {
                            validName = false;
                            break;
                        }
                    }
                } else {
                    validName = false;
                }

                if (!validName) {
                    FileLog.e(EVENT_MANAGER_TAG, "Invalid key name: %s (must contain only alphanumeric symbols and '_')", name);
                }
            }

            boolean valid = true;

            // Unlike collectEvent, Numbers and Strings also go through toString here. A Number is
            // therefore measured by its decimal text: 123456L has 6 characters.
            if (value != null) {
                if (value != null) {
                    boolean okValue;

                    final Class<?> clazz = value.getClass();
                    String strValue;
                    if (clazz.isArray()) {
                        final Class<?> componentType = clazz.getComponentType();
                        if (componentType == int.class) {
                            strValue = Arrays.toString((int[]) value);
                        } else if (componentType == long.class) {
                            strValue = Arrays.toString((long[]) value);
                        } else if (componentType == String.class) {
                            strValue = Arrays.toString((String[]) value);
                        } else {
                            strValue = value.toString();
                        }
                    } else {
                        strValue = value.toString();
                    }
                    okValue = strValue.length() <= (Event.hasFlagOne(1) ? 500 : 200);
                    if (!okValue) {
                        FileLog.e(EVENT_MANAGER_TAG, "Too big value: %s", strValue);
                    }

                    valid = okValue;
                }
            }
            isValidEvent = valid;
        } else {
            isValidEvent = false;
            FileLog.e(EVENT_MANAGER_TAG, "Empty or too big key: %s", name);
        }

        if (!isValidEvent) {
            return;
        }

        // Listeners are given the current time rather than the caller-supplied timestamp.
        final long creationTime = System.currentTimeMillis();
        emitEvent(name, value, creationTime);

        if (Event.hasFlagFour(1)) {
            // store timestamp that we have immediate event
            keyValueStorage.get().putValue("events_has_immediate", uploadTime).commit();
            lockManager.get().acquireLock(this, false, 0);
            immediateLockHeld = true;
        }

        // Counted before addEvent for the same reason as in collectEvent, so the lock release
        // waits for this event too.
        uncollectedCount++;
        final EventStorage storage = eventStorage.get();
        final AppSession session = appStateTracker.getState();
        if (session.id == null) {
            session.id = session.sessionIdGenerator.get().generateId();
        }
        storage.addEvent(name, value, null,
                session.id, null, 1, uploadTime);
    }

    /**
     * Makes one rate-limit check for the whole map and validates it all-or-nothing. One bad entry
     * drops every entry, and none of them reaches the listeners.
     */
    @Override
    public final void collectEventBatch(@NonNull final Map<String, Object> events,
                                        @Nullable final String metadata,
                                        final int flags) {
        if (!Event.hasFlagTwo(flags)) {
            boolean exceedsRateLimit;
            if (!rateLimiter.allow()) {
                FileLog.e(EVENT_MANAGER_TAG, "Too fast event sending detected (discard current)");
                exceedsRateLimit = true;
            } else {
                exceedsRateLimit = false;
            }

            if (exceedsRateLimit) {
                return;
            }
        }

        boolean isValidEvent = false;
        final boolean isDebugMode = this.startConfig.isDebugMode();

        // A null map is logged and dropped, because isValidEvent stays false.
        if (events != null) {
            boolean valid = true;

            // Each key is used as an event name and checked like collectEvent's name, and each
            // value is checked like its value. Null values pass.
            for (Map.Entry<String, Object> entry : events.entrySet()) {
                final String name = entry.getKey();
                final Object value = entry.getValue();
                final boolean isValidMessage;
                if (!TextUtils.isEmpty(name) && ((name.length()) <= (Event.hasFlagOne(flags) ? 100 : 100))) {
                    if (isDebugMode) {
                        boolean validName = true;
                        if (!TextUtils.isEmpty(name)) {
                            for (int i = 0; i < name.length(); i++) {
                                final char c = name.charAt(i);
                                if (!Character.isLetterOrDigit(c) && c != '_') {
                                    validName = false;
                                    break;
                                }
                            }
                        } else {
                            validName = false;
                        }

                        if (!validName) {
                            FileLog.e(EVENT_MANAGER_TAG, "Invalid key name: %s (must contain only alphanumeric symbols and '_')", name);
                        }
                    }

                    boolean okMessage = true;

                    if (value != null) {
                        if (value != null) {
                            boolean okValue;

                            if (value instanceof Number) {
                                okValue = true;
                            } else if (value instanceof String) {
                                final int maxLength = Event.hasFlagOne(flags) ? 500 : 200;
                                final String strValue = (String) value;
                                okValue = strValue.length() <= maxLength;
                                if (!okValue) {
                                    FileLog.e(EVENT_MANAGER_TAG, "Too big value: %s", strValue);
                                }
                            } else {
                                final Class<?> clazz = value.getClass();
                                String strValue;
                                if (clazz.isArray()) {
                                    final Class<?> componentType = clazz.getComponentType();
                                    if (componentType == int.class) {
                                        strValue = Arrays.toString((int[]) value);
                                    } else if (componentType == long.class) {
                                        strValue = Arrays.toString((long[]) value);
                                    } else if (componentType == String.class) {
                                        strValue = Arrays.toString((String[]) value);
                                    } else {
                                        strValue = value.toString();
                                    }
                                } else {
                                    strValue = value.toString();
                                }
                                okValue = strValue.length() <= (Event.hasFlagOne(flags) ? 500 : 200);
                                if (!okValue) {
                                    FileLog.e(EVENT_MANAGER_TAG, "Too big value: %s", strValue);
                                }
                            }

                            okMessage = okValue;
                        }
                    }

                    isValidMessage = okMessage;
                } else {
                    FileLog.e(EVENT_MANAGER_TAG, "Empty or too big key: %s", name);
                    isValidMessage = false;
                }

                // The loop stops at the first invalid entry, so only that entry is logged and
                // later entries are not examined.
                if (!isValidMessage) {
                    valid = false;
                    break;
                }
            }

            isValidEvent = valid;
        } else {
            FileLog.e(EVENT_MANAGER_TAG, "Null event mapping is not allowed");
        }

        if (!isValidEvent) {
            return;
        }

        final long creationTime = System.currentTimeMillis();
        // All entries share one creation time and one server timestamp.
        long timestamp = settings.get().convertToServerTimeStamp(creationTime);

        // Listeners are notified per entry in the map's iteration order, all before the batch goes
        // to storage.
        for (Map.Entry<String, Object> entry : events.entrySet()) {
            final String name = entry.getKey();
            final Object value = entry.getValue();
            emitEvent(name, value, creationTime);
        }

        final int eventSize = events.size();
        if (Event.hasFlagFour(flags)) {
            // store timestamp that we have immediate event
            keyValueStorage.get().putValue("events_has_immediate", timestamp).commit();
            lockManager.get().acquireLock(this, false, 0);
            immediateLockHeld = true;
        }

        // The counter is raised by the full map size. An empty map passes validation, notifies no
        // one, adds 0, and still calls addEventMap.
        uncollectedCount += eventSize;
        final EventStorage storage = eventStorage.get();
        final AppSession session = appStateTracker.getState();
        if (session.id == null) {
            session.id = session.sessionIdGenerator.get().generateId();
        }
        storage.addEventMap(events,
                session.id, metadata, flags, timestamp);
    }

    /**
     * Looks up listeners by the exact event name and passes them the value's toString(), or null
     * for a null value.
     */
    private void emitEvent(@NonNull final String name,
                           @Nullable final Object value,
                           final Long timestamp) {
        // When a name has no listeners, nothing is logged or called.
        final List<NotifyEventListener> subscribers = listeners.eventListeners.get(name);
        if (subscribers != null) {
            FileLog.d("EventListenersHandlerDelegate", "Emit event %s (%s) to %s listeners", name, value,
                    subscribers.size());
            // iterate over a copy, so listeners may unsubscribe while being notified
            for (NotifyEventListener subscriber : new ArrayList<>(subscribers)) {
                subscriber.onEvent(name, value == null ? null : value.toString(), timestamp);
            }
        }
    }

    /**
     * Delegates straight to storage with no checks. The result arrives asynchronously through
     * eventsListener.
     */
    @Override
    public final void queryPermanentEvents(@Nullable final String permanentId,
                                           @Nullable final String key,
                                           @NonNull final EventsListener eventsListener) {
        eventStorage.get().loadEventsBySession(permanentId, key, eventsListener);
    }

    /**
     * Blocks the calling thread for up to 120 s while the asynchronous loadEventsByType completes.
     * A count of zero or less throws IllegalArgumentException before storage is touched.
     */
    @Override
    @NonNull
    public final List<Event> queryTemporaryEventsSync(final int count,
                                                      @Nullable final List<Event> eventsToIgnore) {
        if (count <= 0) {
            throw new IllegalArgumentException("Count must be greater than 0");
        }

        // A mutable holder is needed because the anonymous listener can only capture effectively
        // final locals, and it must hand its result back to this thread.
        final QueryResult queryResult = new QueryResult();
        final CountDownLatch latch = new CountDownLatch(1);
        final EventsListener listener = new EventsListener() {
            @Override
            public final void onCompleted(final long count,
                                          @NonNull final List<Event> events) {
                queryResult.events = events;
                FileLog.d(EVENT_MANAGER_TAG, "Storage request completed (count = %d)", events.size());
                latch.countDown();
            }

            @Override
            public final void onError(final Exception e) {
                // The latch is counted down before the error is reported, so the waiting thread
                // resumes even if that report throws.
                latch.countDown();
                DebugUtils.safeThrow(EVENT_MANAGER_TAG, "Storage request failed", e);
            }
        };

        eventStorage.get().loadEventsByType(count, eventsToIgnore, listener);
        try {
            // On a timeout the error is reported and execution falls through to the return, which
            // yields whatever result has arrived, normally an empty list.
            if (!latch.await(120000L, TimeUnit.MILLISECONDS)) {
                DebugUtils.safeThrow(EVENT_MANAGER_TAG, "Timeout to storage request expired",
                        new IllegalStateException("Timeout to storage request expired"));
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored so code further up the call chain can still see the
            // interruption.
            Thread.currentThread().interrupt();
            FileLog.e(EVENT_MANAGER_TAG, "Failed to wait for storage", e);
        }

        // Never returns null: timeout, storage error and interruption all produce an empty list.
        return queryResult.events != null ? queryResult.events : new ArrayList<Event>();
    }

    /**
     * Must run before any bus traffic is expected. It subscribes to every message type that
     * handleMessage handles, then starts the periodic timer and a startup check for leftover
     * events.
     */
    @Override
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

        FileLog.v(EVENT_MANAGER_TAG, "Check unreported events");

        // A repeating alarm with a 43200000 ms timeout (12 hours) and the action
        // EVENT_MANAGER_PERIODIC_REPORT.
        alarmManager.get().createBuilder()
                .setAction(BusMessageType.EVENT_MANAGER_PERIODIC_REPORT.name())
                .setRepeating(true).setTimeout(43200000L).setUp();

        // If storage still holds events from an earlier run, CHECK_REPORT is posted so they are
        // scheduled for upload without waiting for the 12-hour alarm.
        eventStorage.get().loadEvents(new EventsListener() {
            @Override
            public final void onCompleted(final long count,
                                          @NonNull final List<Event> unknownEvents) {
                FileLog.v(EVENT_MANAGER_TAG, "Unreported events on start count: %d", count);

                if (count > 0) {
                    messageBus.post(MessageBusUtils
                            .createOneArg(BusMessageType.EVENT_MANAGER_CHECK_REPORT, null));
                }
            }

            @Override
            public final void onError(final Exception e) {
                DebugUtils.safeThrow(EVENT_MANAGER_TAG, "Failed to check events count", e);
            }
        });
    }

    /**
     * Works out how long to wait before the next upload. For example, with a 600000 ms timeout and
     * a last report 200000 ms ago, it schedules 400000 ms. A negative elapsed time (the clock
     * moved back) or an overdue interval schedules 0, which uploads at once.
     */
    private void checkUploadReport() {
        final Long lastReport = keyValueStorage.get().getLongValue("events_last_report", null);
        final long timestamp = System.currentTimeMillis();
        // With no record, the current time is written first, so later checks measure from this
        // moment while the shorter first-report timer runs.
        if (lastReport == null) {
            FileLog.v(EVENT_MANAGER_TAG, "First event report for instance scheduled");
            keyValueStorage.get().putValue("events_last_report", timestamp).commit();
            scheduleFirstReport();
        } else {
            final long timeSpent = timestamp - lastReport;
            if (timeSpent < 0 || timeSpent > getUploadTimeout()) {
                scheduleReport(0);
            } else {
                scheduleReport(getUploadTimeout() - timeSpent);
            }
        }
    }

    /**
     * Delays the first report by the smaller of 20 s and the upload timeout. With the marker set
     * the timeout is 10000, so the delay is 10 s. Without it the timeout is at least 60000, so the
     * delay is 20 s.
     */
    private void scheduleFirstReport() {
        final long first = Math.min(20000L, getUploadTimeout());

        FileLog.v(EVENT_MANAGER_TAG, "Schedule first report in %d", first);

        // Pending check and first-report messages are cleared so only one report timer is queued
        // on the dispatcher. Messages there are keyed by the enum ordinal.
        apiManager.getDispatcher().removeMessages(BusMessageType.EVENT_MANAGER_CHECK_REPORT.ordinal());
        apiManager.getDispatcher().removeMessages(BusMessageType.EVENT_MANAGER_FIRST_REPORT.ordinal());

        if (first == 0) {
            startUploadRequest();
        } else {
            apiManager.getDispatcher().sendEmptyMessageDelayed(BusMessageType.EVENT_MANAGER_FIRST_REPORT.ordinal(), first);
        }
    }

    /**
     * Clears only pending CHECK_REPORT messages. An already queued FIRST_REPORT is left in place.
     */
    private void scheduleReport(final long delay) {
        FileLog.v(EVENT_MANAGER_TAG, "Schedule report in %d", delay);

        apiManager.getDispatcher().removeMessages(BusMessageType.EVENT_MANAGER_CHECK_REPORT.ordinal());
        if (delay == 0) {
            startUploadRequest();
        } else {
            apiManager.getDispatcher().sendEmptyMessageDelayed(BusMessageType.EVENT_MANAGER_CHECK_REPORT.ordinal(), delay);
        }
    }

    /**
     * Runs only when the "notify_upload_events" feature is enabled. The last-report time is
     * written before the request runs, so the next check waits a full interval whatever the
     * request's outcome. With the feature off nothing is written, and later checks keep finding
     * the interval overdue.
     */
    private void startUploadRequest() {
        FileLog.v(EVENT_MANAGER_TAG, "Start upload event request");
        if (settings.get().isFeatureEnabled("notify_upload_events")) {
            keyValueStorage.get().putValue("events_last_report", System.currentTimeMillis()).commit();
            ru.pelraro.notify.core.requests.Utils.safeExecute(EVENT_MANAGER_TAG, actionExecutor.get(),
                    requestFactory.get().createUploadEventsRequest());
        }
    }

    /**
     * The marker forces 10000 ms. Otherwise the server setting is used if it is at least the
     * minimum: 60000 ms in debug, 600000 ms in release. In release a setting of 300000 gives
     * 600000, null or 0 gives 600000, and 900000 is kept.
     */
    private long getUploadTimeout() {
        if (keyValueStorage.get().getValue("events_has_immediate") != null) {
            return 10000L;
        }

        final Long timeout = settings.get().getUploadEventsTimeout();
        final long minTimeout = startConfig.isDebugMode() ? 60000L : 600000L;
        return timeout != null && timeout > 0 && timeout >= minTimeout ? timeout : minTimeout;
    }

    /**
     * Returns true when the message was consumed here. Unknown types, and some of the handled
     * ones, return false.
     */
    @Override
    public final boolean handleMessage(@NonNull final Message message) {
        final BusMessageType type = MessageBusUtils.getType(message, EVENT_MANAGER_TAG,
                startConfig.isDebugMode()
                        ? MessageBusUtils.TraceType.EXTENDED : MessageBusUtils.TraceType.NONE);

        switch (type) {
            case EVENT_STORAGE_EVENTS_COLLECTED: {
                // Storage reports how many events it has just stored, and that number is
                // subtracted from the pending count.
                final int count = MessageBusUtils.getArg(message, Integer.class);
                uncollectedCount -= count;
                // The count is clamped at zero, so 3 pending minus 5 reported gives 0 rather than
                // -2.
                if (uncollectedCount < 0) {
                    uncollectedCount = 0;
                }
                if (this.startConfig.isDebugMode()) {
                    FileLog.v(EVENT_MANAGER_TAG, "Uncollected event count: %d", uncollectedCount);
                }
                // The lock is released only once every pending event is stored, so events flagged
                // immediate are stored before it is released.
                if (uncollectedCount == 0 && immediateLockHeld) {
                    immediateLockHeld = false;
                    this.lockManager.get().releaseLock(this);
                }
                // Every storage write re-evaluates the upload schedule, which picks up a marker
                // set since the last check.
                this.checkUploadReport();
                return true;
            }
            case APP_STATE_TRACKER_STATE_CHANGED: {
                // Records the time since state.startTime as an event. The name depends on
                // state.foreground, the value is in milliseconds, and the same rate limiter
                // applies. A dropped event still returns true.
                final AppSession state = MessageBusUtils.getArg(message, AppSession.class);
                if (!rateLimiter.allow()) {
                    FileLog.e(EVENT_MANAGER_TAG, "Too fast event sending detected (discard current)");
                    return true;
                }
                long timestamp = settings.get().convertToServerTimeStamp(System.currentTimeMillis());

                uncollectedCount++;
                final EventStorage storage = eventStorage.get();
                String type_tracking = (state.foreground ? "ForegroundTimePerSession" : "BackgroundTimePerSession");
                // Uses System.nanoTime, so startTime must come from the same monotonic clock. For
                // example, 2,500,000,000 ns becomes 2500 ms. A negative difference throws out of
                // handleMessage.
                long diff = System.nanoTime() - state.startTime;
                if(diff < 0){
                    throw new IllegalArgumentException("Diff can't be less than zero");
                }
                final Long durationMillis = diff / 1000000L;
                if (state.id == null) {
                    state.id = state.sessionIdGenerator.get().generateId();
                }
                // Stored with flags 1. This event does not go through the listeners, the checks or
                // the immediate marker.
                storage.addEvent(type_tracking, durationMillis, null,
                        state.id, null, 1, timestamp);
                return true;
            }
            case EVENT_MANAGER_CHECK_REPORT: {
                checkUploadReport();
                return true;
            }
            // Does the same work as startUploadRequest, but returns false when the feature is
            // disabled so the message counts as unhandled.
            case EVENT_MANAGER_FIRST_REPORT: {
                FileLog.v(EVENT_MANAGER_TAG, "Start upload event request");
                if (settings.get().isFeatureEnabled("notify_upload_events")) {
                    keyValueStorage.get().putValue("events_last_report", System.currentTimeMillis()).commit();
                    ru.pelraro.notify.core.requests.Utils.safeExecute(EVENT_MANAGER_TAG, actionExecutor.get(),
                            requestFactory.get().createUploadEventsRequest());
                    return true;
                }
                return false;
            }
            // Cancels the periodic alarm and removes both markers, so the next check treats the
            // next report as the first. It then deletes all stored events.
            case API_RESET: {
                FileLog.v(EVENT_MANAGER_TAG, "reset state and events");
                alarmManager.get().createBuilder()
                        .setAction(BusMessageType.EVENT_MANAGER_PERIODIC_REPORT.name())
                        .cancel();
                keyValueStorage.get()
                        .removeValue("events_has_immediate")
                        .removeValue("events_last_report").commit();
                eventStorage.get().clearEvents();
                return true;
            }
            case EVENT_MANAGER_PERIODIC_REPORT: {
                this.checkUploadReport();
                return true;
            }
            // Only successful responses owned by an EventsApiRequest are processed here. Any other
            // response returns false.
            case SERVER_ACTION_RESULT: {
                final ResponseBase response = MessageBusUtils.getArg(message, ResponseBase.class);
                FileLog.v(EVENT_MANAGER_TAG, "Handle action response: %s", response);
                if (response.isOk() && response.getOwner() instanceof EventsApiRequest) {
                    final List<Event> events = ((EventsApiRequest) response.getOwner()).getUploadedEvents();
                    FileLog.v(EVENT_MANAGER_TAG, "Uploaded events count: %s", events == null ? null : events.size());
                    if (events != null) {
                        final int count = events.size();
                        FileLog.d(EVENT_MANAGER_TAG, "Remove uploaded events count: %d", count);
                        keyValueStorage.get().putValue("events_last_report", System.currentTimeMillis()).commit();
                        // The last-report time is refreshed and the uploaded list is handed back
                        // to storage. This runs only when the request reports a non-null list.
                        eventStorage.get().storeEvents(events);
                    }
                    // While the marker exists, unsent events are recounted. Zero removes the
                    // marker and restores the normal interval. Otherwise CHECK_REPORT is posted so
                    // the next batch follows the 10 s interval.
                    final String value = keyValueStorage.get().getValue("events_has_immediate");
                    if (value != null) {
                        FileLog.v(EVENT_MANAGER_TAG, "Check unsent events due to immediate event flag (timestamp: %s)", value);
                        this.eventStorage.get().loadEvents(new EventsListener() {
                            @Override
                            public final void onCompleted(final long count,
                                                          @NonNull final List<Event> events) {
                                FileLog.v(EVENT_MANAGER_TAG, "Unreported events count: %s with immediate flag", count);
                                if (count == 0) {
                                    keyValueStorage.get().removeValue("events_has_immediate").commit();
                                } else if (keyValueStorage.get().getValue("events_has_immediate") != null) {
                                    messageBus.post(MessageBusUtils.createOneArg(BusMessageType.EVENT_MANAGER_CHECK_REPORT, null));
                                }
                            }

                            @Override
                            public final void onError(final Exception e) {
                                // A failed count also removes the marker, so uploads fall back to
                                // the normal interval rather than staying at 10 s.
                                keyValueStorage.get().removeValue("events_has_immediate").commit();
                                FileLog.e(EVENT_MANAGER_TAG, "Failed to query events count", e);
                            }
                        });
                    }
                    return true;
                }
                return false;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * Creates each name's list on first use. Duplicates are not filtered, so a receiver added
     * twice for a name is called twice per event.
     */
    @Override
    public final void addListener(@NonNull List<String> eventName,
                                  @NonNull NotifyEventListener receiver) {
        for (String name : eventName) {
            List<NotifyEventListener> subscribers = listeners.eventListeners.get(name);
            if (subscribers == null) {
                subscribers = new ArrayList<>();
                listeners.eventListeners.put(name, subscribers);
            }
            subscribers.add(receiver);
        }
    }

    /**
     * Removes one occurrence of the receiver per name. A name without that receiver logs an error
     * with a stack trace, and the loop continues with the remaining names.
     */
    @Override
    public final void removeEventList(@NonNull List<String> eventName,
                                      @NonNull NotifyEventListener receiver) {
        for (String name : eventName) {
            final List<NotifyEventListener> subscribers = listeners.eventListeners.get(name);
            if (subscribers != null && subscribers.remove(receiver)) {
                continue;
            }
            FileLog.e("EventListenersHandlerDelegate", new RuntimeException(),
                    "Trying remove listener, but listener not register with this event (%s)", name);
        }
    }

    /**
     * Written by the storage callback and read by the thread waiting in queryTemporaryEventsSync.
     */
    static final class QueryResult {
        List<Event> events;
    }
}
