/*
 * Keeps incoming events in SQLite. All database work runs on the dispatcher's worker thread.
 * Public methods may be called from any thread: they either queue events in a concurrent queue and
 * schedule a collect step 500 ms later, or post a typed message to the worker. The worker merges
 * equal events and writes them to a temp table in one transaction; once a write fails, it keeps
 * them in an in-memory EventSelector buffer instead. Query results combine temp rows and the
 * buffer. Acknowledged events are deleted from temp storage and copied to a perm table, which is
 * trimmed to 1000 rows. Compiled statements are cached per statement type and dropped whenever the
 * connection closes.
 */
package ru.pelraro.lanrabex.storage.eventsdb;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.format.DateFormat;

import dagger.Lazy;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import ru.pelraro.lanrabex.api.SettingsPlugin;
import ru.pelraro.notify.core.api.ApplicationModule;
import ru.pelraro.notify.core.api.ComponentDispatcher;
import ru.pelraro.notify.core.utils.FileLog;
import ru.pelraro.notify.core.utils.components.BusMessageType;
import ru.pelraro.notify.core.utils.components.MessageBus;
import ru.pelraro.notify.core.utils.components.MessageBusUtils;
import ru.pelraro.notify.core.utils.components.MessageHandler;

public final class DbEventStorage implements EventsStorage, MessageHandler {
    @NonNull
    private final Context context;
    @NonNull
    private final SQLiteOpenHelper dbHelper;
    @NonNull
    private final MessageBus messageBus;
    @NonNull
    private final ComponentDispatcher dispatcher;
    /**
     * Producer side is any caller thread of addEvent/addEventWithParams; the consumer is the
     * worker, in the collect case or in flushPendingEvents. Because the two sides run on different
     * threads, the queue must be concurrent.
     */
    @NonNull
    private final ConcurrentLinkedQueue<Event> pendingEvents = new ConcurrentLinkedQueue<>();
    /**
     * Fallback store for merged events whose temp-table insert failed. While it holds anything,
     * newly collected events go here too instead of the database. Counts and queries add its
     * contents to what the temp table returns.
     */
    @NonNull
    private final EventSelector tempBuffer = new EventSelector();
    @NonNull
    private final ApplicationModule.ApplicationStartConfig startConfig;
    @NonNull
    private final Lazy<SettingsPlugin> featureApi;
    /**
     * Lazily compiled statements, indexed by StatementType ordinal. Each slot is filled on first
     * use and reused with clearBindings. Every slot is nulled before the helper is closed, because
     * a statement belongs to the connection that compiled it.
     */
    private SQLiteStatement[] statements = new SQLiteStatement[EventDbHelper.StatementType.values().length];
    /**
     * Becomes true after the first successful perm-table size check in removeTempEvents. A failed
     * check leaves it false, so the trim is retried on the next removal. Nothing resets it
     * afterwards.
     */
    private boolean permTableChecked = false;

    /**
     * Asks the worker only for the number of stored temp events. The listener receives that count
     * with an empty list, built from the temp table plus the in-memory buffer.
     */
    @Override
    public final void getEvents(@NonNull EventsListener eventsListener) {
        dispatcher.getDispatcher().sendMessage(MessageBusUtils.createOneArg(BusMessageType.EVENT_STORAGE_QUERY_TEMP_EVENTS_COUNT, eventsListener));
    }

    /**
     * Nothing is deleted here: this queues a read of up to limit temp events. events is the
     * previously delivered batch; if the temp table has not grown since, the worker re-sends that
     * same list unchanged. Actual removal happens through saveEvents.
     */
    @Override
    public final void removeEvents(int limit, @Nullable List<Event> events, @NonNull EventsListener eventsListener) {
        dispatcher.getDispatcher().sendMessage(MessageBusUtils.createMultipleArgs(
                BusMessageType.EVENT_STORAGE_QUERY_TEMP_EVENTS, limit, events, eventsListener
        ));
    }

    /**
     * Queues a perm-table read filtered by key and value. The listener is called on the worker
     * thread with the matching rows or with the failure.
     */
    @Override
    public final void getEventsByKey(@Nullable String key, @Nullable String value,
                                     @NonNull EventsListener eventsListener) {
        dispatcher.getDispatcher().sendMessage(MessageBusUtils.createMultipleArgs(
                BusMessageType.EVENT_STORAGE_QUERY_PERM_EVENTS, key, value, eventsListener
        ));
    }

    /**
     * Normalises value before queueing. A String is kept as is; a Long or Integer goes through
     * obtainWithId. An int[], long[] or String[] becomes text via Arrays.toString, so new int[]{1,
     * 2} is stored as "[1, 2]". Any other object is handed to Event.obtain unchanged. A null
     * value, or flags passing hasFlagTwo, skips all of this.
     */
    @Override
    public final void addEvent(@NonNull String key, @Nullable Object value,
                               @NonNull String extra, @Nullable String metaInfo,
                               int flags, long timestamp) {
        final Event event;
        if (value != null && !Event.hasFlagTwo(flags)) { // ignore properties
            if (value instanceof String) {
                event = Event.obtain(key, value, extra, metaInfo, flags, timestamp);
            } else {
                final Long event_id;
                // Integer is widened to long so both boxed types reach obtainWithId as one Long.
                if (value instanceof Long) {
                    event_id = (Long)value;
                } else if (value instanceof Integer) {
                    event_id = ((Integer)value).longValue();
                } else {
                    event_id = null;
                }

                if (event_id != null ) {
                    event = Event.obtainWithId(key, event_id, extra, metaInfo, flags, timestamp);
                } else {
                    final Class<?> valueClass = value.getClass();
                    // Arrays of other component types, such as double[], keep their array object
                    // as the value.
                    if (valueClass.isArray()) {
                        final Class<?> arrayClass = valueClass.getComponentType();
                        // only int, long and String arrays are converted to text
                        if (arrayClass == Integer.TYPE) {
                            value = Arrays.toString((int[])value);
                        } else if (arrayClass == Long.TYPE) {
                            value = Arrays.toString((long[])value);
                        } else if (arrayClass == String.class) {
                            value = Arrays.toString((String[])value);
                        }
                    }
                    event = Event.obtain(key, value, extra, metaInfo, flags, timestamp);
                }
            }
        } else {
            event = Event.obtain(key, value, extra, metaInfo, flags, timestamp);
        }

        // The event only enters the concurrent queue here; nothing touches the database on the
        // caller thread.
        pendingEvents.offer(event);

        // Debounce: each call cancels the pending collect message and schedules a new one 500 ms
        // out. A burst of calls 100 ms apart is therefore collected in a single pass, 500 ms after
        // the last call.
        dispatcher.getDispatcher().removeMessages(BusMessageType.EVENT_STORAGE_COLLECT_EVENT.ordinal());
        dispatcher.getDispatcher().sendEmptyMessageDelayed(BusMessageType.EVENT_STORAGE_COLLECT_EVENT.ordinal(), 500L);
    }

    /**
     * Applies the same value normalisation as addEvent to every map entry, with the shared extra,
     * metaInfo, flags and timestamp. The collect step is rescheduled only once, after all entries
     * are queued, so a map of N entries still leads to one collect pass. An empty map queues
     * nothing but still resets the 500 ms timer.
     */
    @Override
    public final void addEventWithParams(@NonNull Map<String, Object> params, @NonNull String extra,
                                         @Nullable String metaInfo, int flags, long timestamp) {
        for (final Map.Entry<String, Object> entry: params.entrySet()) {
            final Event event;
            final String key = entry.getKey();
            Object value = entry.getValue();
            if (value != null && !Event.hasFlagTwo(flags)) { // ignore properties
                if (value instanceof String) {
                    event = Event.obtain(key, value, extra, metaInfo, flags, timestamp);
                } else {
                    final Long event_id;
                    if (value instanceof Long) {
                        event_id = (Long)value;
                    } else if (value instanceof Integer) {
                        event_id = ((Integer)value).longValue();
                    } else {
                        event_id = null;
                    }

                    if (event_id != null ) {
                        event = Event.obtainWithId(key, event_id, extra, metaInfo, flags, timestamp);
                    } else {
                        final Class<?> valueClass = value.getClass();
                        if (valueClass.isArray()) {
                            final Class<?> arrayClass = valueClass.getComponentType();
                            // only int, long and String arrays are converted to text
                            if (arrayClass == Integer.TYPE) {
                                value = Arrays.toString((int[])value);
                            } else if (arrayClass == Long.TYPE) {
                                value = Arrays.toString((long[])value);
                            } else if (arrayClass == String.class) {
                                value = Arrays.toString((String[])value);
                            }
                        }

                        event = Event.obtain(key, value, extra, metaInfo, flags, timestamp);
                    }
                }
            } else {
                event = Event.obtain(key, value, extra, metaInfo, flags, timestamp);
            }

            pendingEvents.offer(event);
        }

        dispatcher.getDispatcher().removeMessages(BusMessageType.EVENT_STORAGE_COLLECT_EVENT.ordinal());
        dispatcher.getDispatcher().sendEmptyMessageDelayed(BusMessageType.EVENT_STORAGE_COLLECT_EVENT.ordinal(), 500L);
    }

    /**
     * Acknowledges a delivered batch. On the worker, removeTempEvents drops these events from the
     * buffer or temp table and copies temp-table ones into the perm table.
     */
    @Override
    public final void saveEvents(@NonNull List<Event> events) {
        dispatcher.getDispatcher().sendMessage(MessageBusUtils.createOneArg(BusMessageType.EVENT_STORAGE_REMOVE_EVENTS, events));
    }

    /**
     * The pending queue is emptied at once on the caller thread, while the database file is
     * deleted later when the worker reaches the clear message. Events added in between are not
     * cleared by this call.
     */
    @Override
    public final void clear() {
        pendingEvents.clear();
        dispatcher.getDispatcher().sendMessage(MessageBusUtils.createOneArg(BusMessageType.EVENT_STORAGE_CLEAR, null));
    }

    /**
     * Only stores dependencies and builds the dispatcher, with this instance as its message
     * handler. Errors escaping the worker first pass through DbFatalErrorHandler, which drops
     * cached statements and closes the helper before forwarding them to errorHandler. Bus
     * registration waits for initialize.
     */
    @Inject
    DbEventStorage(@NonNull Context context,
                   @NonNull SQLiteOpenHelper dbHelper,
                   @NonNull Thread.UncaughtExceptionHandler errorHandler,
                   @NonNull ApplicationModule.ApplicationStartConfig startConfig,
                   @NonNull MessageBus messageBus,
                   @NonNull Lazy<SettingsPlugin> featureApi) {
        this.context = context;
        this.startConfig = startConfig;
        this.messageBus = messageBus;
        this.featureApi = featureApi;
        this.dbHelper = dbHelper;
        this.dispatcher = new ComponentDispatcher("lanrabex_event_storage_worker", this,
                new DbFatalErrorHandler(errorHandler)
        );
    }

    /**
     * Subscribes to API_RESET and API_SHUTDOWN on the shared bus. Each matching message is handed
     * to this storage's worker with postAndWait rather than handled on the bus thread, so the
     * reset or shutdown runs in the same order as queued database work.
     */
    public final void initialize() {
        messageBus.register(Arrays.asList(BusMessageType.API_RESET, BusMessageType.API_SHUTDOWN),
                new MessageHandler() {
                    @Override
                    public final boolean handleMessage(@NonNull Message message) {
                        final BusMessageType type = MessageBusUtils.getType(message, "EventStorage");
                        switch (type) {
                            case API_RESET:
                            case API_STOP:
                            case API_SHUTDOWN:
                                // Returning true marks the message as consumed for the bus; other
                                // types return false and are left to other handlers.
                                dispatcher.getDispatcher().postAndWait(message);
                                return true;
                            default:
                                return false;
                        }
                    }
                }
        );
    }

    /**
     * Single entry point for worker messages. When called on any other thread it re-sends the
     * message to the dispatcher and returns, so every case below runs on the worker thread and the
     * statement cache, buffer and permTableChecked need no locking.
     */
    @Override
    public final boolean handleMessage(@NonNull Message message) {
        if (!dispatcher.isCurrentThread()) {
            dispatcher.getDispatcher().sendMessage(message);
            return true;
        }

        // Every handled message re-arms an idle timer of 5 * 60 * 1000 = 300000 ms. If five
        // minutes pass without messages, the timeout case closes the connection, and the next
        // database call reopens it through the helper.
        dispatcher.getDispatcher().removeMessages(BusMessageType.EVENT_STORAGE_CONNECTION_TIMEOUT.ordinal());
        dispatcher.getDispatcher().sendEmptyMessageDelayed(BusMessageType.EVENT_STORAGE_CONNECTION_TIMEOUT.ordinal(),
                5 * 60 * 1000L);

        final BusMessageType messageType = MessageBusUtils.getType(message, "EventStorage",
                startConfig.isDebugMode() ? MessageBusUtils.TraceType.EXTENDED : MessageBusUtils.TraceType.NONE);

        switch (messageType) {
            // Drains the queue into a map keyed by Event equality: the first instance is kept and
            // later equal ones are folded into it. Example: three equal events with count 1 and
            // timestamps 10, 30 and 20 end as one event with count 3 and timestamp 30. For events
            // with bit 2 set, the newest value, session and metadata win; for others, the session
            // follows the newest timestamp and sums add while max and min keep the extremes, so
            // sums 5 and 7 give 12.
            case EVENT_STORAGE_COLLECT_EVENT:
                Event pendingEvent;
                HashMap<Event, Event> events = null;

                while ((pendingEvent = pendingEvents.poll()) != null) {
                    // The map is created lazily, so an empty queue leaves events null and the
                    // whole insert step is skipped.
                    if (events == null) {
                        events = new HashMap<>();
                    }

                    final Event unionEvent = events.get(pendingEvent);
                    if (unionEvent == null) {
                        events.put(pendingEvent, pendingEvent);
                    } else {
                        // The lookup found an entry, so equals is expected to hold here. The
                        // exception guards the rule that Event's hashCode and equals agree, and it
                        // aborts the collect pass.
                        if (unionEvent.equals(pendingEvent)) {
                            unionEvent.count += pendingEvent.count;
                            if ((unionEvent.flags & 2) == 2) {
                                // The <= comparison lets a later-queued event with the same
                                // timestamp overwrite the earlier one.
                                if (unionEvent.timestamp <= pendingEvent.timestamp) {
                                    unionEvent.timestamp = pendingEvent.timestamp;
                                    unionEvent.value = pendingEvent.value;
                                    unionEvent.sessionId = pendingEvent.sessionId;
                                    unionEvent.metadata = pendingEvent.metadata;
                                }
                            } else {
                                if (unionEvent.timestamp <= pendingEvent.timestamp) {
                                    unionEvent.timestamp = pendingEvent.timestamp;
                                    unionEvent.sessionId = pendingEvent.sessionId;
                                }
                                // Aggregates are combined only when the kept event carries a sum;
                                // events without numeric values keep all three fields null.
                                if (unionEvent.sumValue != null) {
                                    unionEvent.sumValue = unionEvent.sumValue + pendingEvent.sumValue;
                                    unionEvent.maxValue = Math.max(unionEvent.maxValue, pendingEvent.maxValue);
                                    unionEvent.minValue = Math.min(unionEvent.minValue, pendingEvent.minValue);
                                }
                            }
                            // Carries over the temp-table row ids of merged events, so a later
                            // delete covers every underlying row.
                            if (unionEvent.tempIds != null && pendingEvent.tempIds != null
                                    && !pendingEvent.tempIds.isEmpty()) {
                                unionEvent.tempIds.addAll(pendingEvent.tempIds);
                            }
                            // The folded duplicate goes back to Event's pool and must not be
                            // referenced afterwards.
                            Event.recycle(pendingEvent);
                        } else {
                            throw new IllegalArgumentException("Event filter key must be equal before joining");
                        }
                    }
                }

                if (events != null) {
                    FileLog.v("EventStorage", "collect events (count = %d)", events.size());
                    final int insertCount;

                    // While the buffer holds anything, the database is bypassed and new events
                    // join the buffer. The buffer only shrinks through removeTempEvents.
                    if (tempBuffer.events.isEmpty()) {
                        insertCount = insertTempEvents(events);
                    } else {
                        insertCount = insertIntoMemory(events);
                    }

                    // Reports the sum of event counts, not distinct events: the merged example
                    // above reports 3.
                    messageBus.post(MessageBusUtils.createOneArg(
                            BusMessageType.EVENT_STORAGE_EVENTS_COLLECTED, insertCount
                    ));
                }

                break;
            case EVENT_STORAGE_QUERY_TEMP_EVENTS:
                // Arguments are positional, matching the order removeEvents packed them: limit,
                // previous batch, listener.
                int limit = MessageBusUtils.getArg(message, Integer.class, 0);
                List<Event> skipEvents = MessageBusUtils.getArgList(message, Event.class, 1);
                EventsListener listener = MessageBusUtils.getArg(message, EventsListener.class, 2);

                // Collects events still waiting for the 500 ms debounce, so they are visible in
                // this query. The later collect message then finds the queue empty.
                flushPendingEvents();
                FileLog.v("EventStorage", "query temp events (limit = %d)", limit);
                Exception fallbackException = null;
                Cursor cursor = null;

                try {
                    final SQLiteDatabase db = dbHelper.getWritableDatabase();
                    long queryStartTime;

                    // Fast path for a re-request of an undelivered batch. The list must be
                    // non-empty, since its first and last elements are read. firstId is only
                    // logged; lastId, the first temp id of the last event, is compared with the
                    // current maximum temp id.
                    if (skipEvents != null) {
                        // check for ranges
                        final Event firstEvent = skipEvents.get(0);
                        Long firstId = firstEvent.tempIds == null || firstEvent.tempIds.isEmpty()
                                ? null : firstEvent.tempIds.peekFirst();

                        final Event lastEvent = skipEvents.get(skipEvents.size() - 1);
                        Long lastId = lastEvent.tempIds == null || lastEvent.tempIds.isEmpty()
                                ? null : lastEvent.tempIds.peekFirst();

                        if (lastId != null) {
                            // get max temp event id
                            queryStartTime = System.nanoTime();
                            SQLiteStatement selectMaxIdStatement = statements
                                    [EventDbHelper.StatementType.SELECT_MAX_ID_STATEMENT.ordinal()];

                            // Same lazy compile-and-cache pattern as every statement in this
                            // class: compile on first use against the current connection, then
                            // store it by ordinal.
                            if (selectMaxIdStatement == null) {
                                selectMaxIdStatement = db.compileStatement(
                                        EventDbHelper.buildStatementSql(
                                                EventDbHelper.StatementType.SELECT_MAX_ID_STATEMENT
                                        ));

                                statements[EventDbHelper.StatementType.SELECT_MAX_ID_STATEMENT.ordinal()] =
                                        selectMaxIdStatement;
                            }

                            selectMaxIdStatement.clearBindings();
                            final long maxTempId = selectMaxIdStatement.simpleQueryForLong();
                            if (startConfig.isDebugMode()) {
                                FileLog.d("EventStorage", "query [%s] time: %d", "query max temp event id",
                                        TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - queryStartTime));
                            }

                            // Equal ids mean no row was inserted after the batch was read, so the
                            // old list is still what a fresh select would return. Example: a batch
                            // ending at id 50 with a maximum of 50 is re-sent; a maximum of 53
                            // falls through to a new select.
                            if (maxTempId == lastId) {
                                FileLog.v("EventStorage", "event range boarders (%d, %d) are still in temp db",
                                        firstId, lastId);
                                // no events were added to the temp db, just re-send them
                                listener.onCompleted(skipEvents.size(), skipEvents);
                                return true;
                            } else {
                                FileLog.d("EventStorage", "event range boarders (%d, %d) are not valid now",
                                        firstId, lastId);
                            }
                        }
                    }

                    queryStartTime = System.nanoTime();
                    // Each cursor row becomes a fresh Event via fromCursor. These objects are
                    // handed to the listener and are not recycled here.
                    cursor = db.rawQuery(EventDbHelper.buildSelectTempEventsQuery(limit), null);
                    final LinkedList<Event> temp_events = new LinkedList<>();

                    if (cursor.moveToFirst()) {
                        do {
                            temp_events.add(Event.fromCursor(cursor));
                        } while (cursor.moveToNext());
                    }

                    // Marks the last selected row as an interval end. The update must touch
                    // exactly one row, bound by that event's first temp id. A missing id or a
                    // different row count throws IllegalStateException, which this inner catch
                    // does not handle, so the outer handler turns it into a fallback. Only
                    // full-disk and I/O errors are logged, and the events are then delivered
                    // without intervalEnd set.
                    try {
                        if (!temp_events.isEmpty()) {
                            final Event lastEvent = temp_events.getLast();
                            SQLiteStatement markIntervalStatement = statements
                                    [EventDbHelper.StatementType.MARK_INTERVAL_END_STATEMENT.ordinal()];

                            if (markIntervalStatement == null) {
                                markIntervalStatement = db.compileStatement(
                                        EventDbHelper.buildStatementSql(
                                                EventDbHelper.StatementType.MARK_INTERVAL_END_STATEMENT
                                        ));

                                statements[EventDbHelper.StatementType.MARK_INTERVAL_END_STATEMENT.ordinal()] =
                                        markIntervalStatement;
                            }

                            markIntervalStatement.clearBindings();
                            final Long tempId = lastEvent.tempIds == null || lastEvent.tempIds.isEmpty()
                                    ? null : lastEvent.tempIds.peekFirst();
                            if (tempId == null) {
                                throw new IllegalStateException("Temp id must be not null");
                            } else {
                                markIntervalStatement.bindLong(1, tempId);
                            }

                            if (markIntervalStatement.executeUpdateDelete() != 1) {
                                throw new IllegalStateException("Can't mark last event as an interval end");
                            } else {
                                lastEvent.intervalEnd = true;
                            }
                        }
                    } catch (SQLiteFullException | SQLiteDiskIOException e) {
                        FileLog.e("EventStorage", e, "Failed to mark event as an interval end");
                    }

                    // Tops up a short database result from the buffer. Example: limit 100, 60 rows
                    // from the table and 70 buffered events → selectEvents(40) appends 40 of them.
                    if (temp_events.size() < limit && !tempBuffer.events.isEmpty()) {
                        temp_events.addAll(tempBuffer.selectEvents(limit - temp_events.size()));
                    }

                    if (startConfig.isDebugMode()) {
                        FileLog.d("EventStorage", "query [%s] time: %d", "select temp events",
                                TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - queryStartTime));
                    }

                    traceSelectedEvents(temp_events);
                    listener.onCompleted(temp_events.size(), temp_events);
                } catch (SQLiteDatabaseCorruptException | SQLiteCantOpenDatabaseException e) {
                    deleteDatabase();
                    fallbackException = e;
                } catch (Throwable t) {
                    fallbackException = new Exception(t);
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                // On failure the listener still gets events when the buffer has some: up to limit
                // of them as a normal result. Only an empty buffer produces onError.
                if (fallbackException != null) {
                    if (tempBuffer.events.isEmpty()) {
                        listener.onError(fallbackException);
                    } else {
                        final List<Event> selectedEvents = tempBuffer.selectEvents(limit);
                        listener.onCompleted(selectedEvents.size(), selectedEvents);
                    }

                    FileLog.e("EventStorage", "failed to query temp events", fallbackException);
                }

                break;
            case EVENT_STORAGE_QUERY_TEMP_EVENTS_COUNT:
                // This message carries a single argument, so getArg is used without an index.
                listener = MessageBusUtils.getArg(message, EventsListener.class);

                flushPendingEvents();
                FileLog.v("EventStorage", "query temp events count");
                fallbackException = null;

                try {
                    final long queryStartTime = System.nanoTime();
                    // A readable connection is enough here, since the count statement only reads.
                    final SQLiteDatabase db = dbHelper.getReadableDatabase();

                    SQLiteStatement selectStatement = statements
                            [EventDbHelper.StatementType.SELECT_TEMP_EVENT_COUNT_STATEMENT.ordinal()];

                    if (selectStatement == null) {
                        selectStatement = db.compileStatement(EventDbHelper.buildStatementSql(
                                EventDbHelper.StatementType.SELECT_TEMP_EVENT_COUNT_STATEMENT
                        ));

                        statements[EventDbHelper.StatementType.SELECT_TEMP_EVENT_COUNT_STATEMENT.ordinal()] =
                                selectStatement;
                    }

                    selectStatement.clearBindings();
                    // Adds the number of distinct buffered events to the table count. Example: 120
                    // rows and 5 buffered events report 125.
                    final long tempEvents = selectStatement.simpleQueryForLong() + tempBuffer.events.size();
                    if (startConfig.isDebugMode()) {
                        FileLog.d("EventStorage", "query [%s] time: %d", "query temp events",
                                TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - queryStartTime));
                    }

                    FileLog.v("EventStorage", "temp events count = %d", tempEvents);
                    // Only the count is requested, so the listener gets an empty list.
                    listener.onCompleted(tempEvents, Collections.<Event>emptyList());
                } catch (SQLiteDatabaseCorruptException | SQLiteCantOpenDatabaseException e) {
                    deleteDatabase();
                    fallbackException = e;
                } catch (Throwable t) {
                    fallbackException = new Exception(t);
                }

                // Fallback reports the buffer size alone, with an empty list, instead of an error
                // whenever the buffer is non-empty.
                if (fallbackException != null) {
                    if (tempBuffer.events.isEmpty()) {
                        listener.onError(fallbackException);
                    } else {
                        listener.onCompleted(tempBuffer.events.size(), Collections.<Event>emptyList());
                    }

                    FileLog.e("EventStorage", "failed to query temp events count", fallbackException);
                }

                break;
            case EVENT_STORAGE_QUERY_PERM_EVENTS:
                // Arguments are key, value and listener, in the order getEventsByKey packed them.
                readPermEvents(MessageBusUtils.getArg(message, String.class, 0),
                        MessageBusUtils.getArg(message, String.class, 1),
                        MessageBusUtils.getArg(message, EventsListener.class, 2));
                break;
            case EVENT_STORAGE_REMOVE_EVENTS:
                removeTempEvents(MessageBusUtils.getArgList(message, Event.class));
                break;
            case EVENT_STORAGE_CLEAR:
                deleteDatabase();
                break;
            case EVENT_STORAGE_CONNECTION_TIMEOUT:
                FileLog.d("EventStorage", "Close connection after timeout");
                // The timer was re-armed at the top of this call; removing it again stops a closed
                // connection from timing out repeatedly.
                dispatcher.getDispatcher().removeMessages(BusMessageType.EVENT_STORAGE_CONNECTION_TIMEOUT.ordinal());
                closeConnection();
                break;
            case API_STOP:
                FileLog.d("EventStorage", "Close connection and stop dispatcher");
                closeConnection();
                // The connection is closed before the dispatcher stops, so no statement outlives
                // its connection.
                dispatcher.stop();
                break;
            case API_RESET:
                // Pending events are dropped now. Deletion of the database is re-queued as a
                // separate message, so it runs on a later turn of the worker after this reset
                // returns.
                pendingEvents.clear();
                dispatcher.getDispatcher().sendMessage(
                        MessageBusUtils.createOneArg(BusMessageType.EVENT_STORAGE_CLEAR, null)
                );

                break;
            case API_SHUTDOWN:
                // Shuts the dispatcher down without closing the connection first, unlike API_STOP.
                dispatcher.shutdown();
                break;
            default:
                // Every message type routed to this handler is expected to be listed above.
                throw new IllegalArgumentException("EventStorage is not implemented");
        }

        return true;
    }

    /**
     * Synchronous version of the collect step, with the same merge rules, used right before
     * queries. It returns without posting anything when the queue is empty, and otherwise posts
     * EVENTS_COLLECTED with the summed count just as the scheduled collect does.
     */
    private void flushPendingEvents() {
        Event pendingEvent;
        HashMap<Event, Event> events = null;

        while ((pendingEvent = pendingEvents.poll()) != null) {
            if (events == null) {
                events = new HashMap<>();
            }

            final Event unionEvent = events.get(pendingEvent);
            if (unionEvent == null) {
                events.put(pendingEvent, pendingEvent);
            } else {
                if (unionEvent.equals(pendingEvent)) {
                    unionEvent.count += pendingEvent.count;
                    if ((unionEvent.flags & 2) == 2) {
                        if (unionEvent.timestamp <= pendingEvent.timestamp) {
                            unionEvent.timestamp = pendingEvent.timestamp;
                            unionEvent.value = pendingEvent.value;
                            unionEvent.sessionId = pendingEvent.sessionId;
                            unionEvent.metadata = pendingEvent.metadata;
                        }
                    } else {
                        if (unionEvent.timestamp <= pendingEvent.timestamp) {
                            unionEvent.timestamp = pendingEvent.timestamp;
                            unionEvent.sessionId = pendingEvent.sessionId;
                        }
                        if (unionEvent.sumValue != null) {
                            unionEvent.sumValue = unionEvent.sumValue + pendingEvent.sumValue;
                            unionEvent.maxValue = Math.max(unionEvent.maxValue, pendingEvent.maxValue);
                            unionEvent.minValue = Math.min(unionEvent.minValue, pendingEvent.minValue);
                        }
                    }
                    if (unionEvent.tempIds != null && pendingEvent.tempIds != null
                            && !pendingEvent.tempIds.isEmpty()) {
                        unionEvent.tempIds.addAll(pendingEvent.tempIds);
                    }
                    Event.recycle(pendingEvent);
                } else {
                    throw new IllegalArgumentException("Event filter key must be equal before joining");
                }
            }
        }

        if (events == null) {
            return;
        }

        FileLog.v("EventStorage", "collect events (count = %d)", events.size());
        final int insertCount;

        // Same routing as collect: the database is tried only while the buffer is empty.
        if (tempBuffer.events.isEmpty()) {
            insertCount = insertTempEvents(events);
        } else {
            insertCount = insertIntoMemory(events);
        }

        messageBus.post(MessageBusUtils.createOneArg(
                BusMessageType.EVENT_STORAGE_EVENTS_COLLECTED, insertCount
        ));
    }

    /**
     * Writes each merged event as one temp row inside a single transaction, so either every row is
     * committed or none is. Successfully written events are recycled because the rows now hold
     * their data. On any failure the whole batch goes to the in-memory buffer instead, so nothing
     * is lost. The returned total is the sum of event counts in both cases.
     */
    private int insertTempEvents(@NonNull Map<Event, Event> events) {
        long queryStartTime = System.nanoTime();
        SQLiteDatabase db = null;
        Throwable exception = null;
        int insertCount = 0;

        try {
            // Failure to open the database also ends up in the catch blocks, with db left null,
            // and the batch goes to memory.
            db = dbHelper.getWritableDatabase();
            db.beginTransaction();

            for (Map.Entry<Event, Event> entry: events.entrySet()) {
                final Event event = entry.getValue();
                insertCount += event.count;

                if (startConfig.isDebugMode()) {
                    if (Event.hasFlagTwo(event.flags)) {
                        FileLog.v("EventStorage", "collect property: %s", event);
                    } else {
                        FileLog.v("EventStorage", "collect event: %s", event);
                    }
                }

                SQLiteStatement statement = statements[EventDbHelper.StatementType
                        .INSERT_TEMP_EVENT_STATEMENT.ordinal()];

                if (statement == null) {
                    statement = db.compileStatement(EventDbHelper.buildStatementSql(
                            EventDbHelper.StatementType.INSERT_TEMP_EVENT_STATEMENT
                    ));

                    statements[EventDbHelper.StatementType.INSERT_TEMP_EVENT_STATEMENT.ordinal()] =
                            statement;
                }

                statement.clearBindings();
                // sessionId and key must be non-null: bindString rejects null, and that error
                // sends the whole batch to memory.
                statement.bindString(1, event.sessionId);
                statement.bindString(2, event.key);
                if (event.value == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, event.value);
                }
                if (event.sumValue == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindLong(4, event.sumValue);
                }
                if (event.maxValue == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindLong(5, event.maxValue);
                }
                if (event.minValue == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindLong(6, event.minValue);
                }
                statement.bindLong(7, event.timestamp);
                statement.bindLong(8, event.count);
                statement.bindLong(9, event.flags);
                // When metadata is null, parameter 10 stays unbound and binds as NULL, because
                // clearBindings ran first. Without clearBindings the previous event's metadata
                // would carry over.
                if (event.metadata != null) {
                    statement.bindString(10, event.metadata);
                }

                statement.execute();
            }

            // The commit happens only when this mark is set before endTransaction; an exception
            // skips it, and the rows are rolled back.
            db.setTransactionSuccessful();
            if (startConfig.isDebugMode()) {
                FileLog.d("EventStorage", "query [%s] time: %d", "insert temp events",
                        TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - queryStartTime));
            }
        } catch (SQLException e) {
            exception = e;
        } catch (Throwable t) {
            exception = new Exception(t);
        } finally {
            if (db != null) {
                try {
                    // endTransaction commits or rolls back depending on the mark. An SQLException
                    // here replaces any earlier exception, so the batch still goes to memory.
                    if (db.inTransaction()) {
                        db.endTransaction();
                    }
                } catch (SQLException e) {
                    exception = e;
                }
            }
        }

        if (exception == null) {
            // Recycling only on success matters: on failure the same objects are stored by
            // reference in the buffer.
            Event.recycleAll(events.values());
        } else {
            FileLog.e("EventStorage", "Failed to collect events", exception);

            // A corrupt or unopenable database is dropped before buffering, so the next insert
            // attempt starts from a new file.
            if (exception instanceof SQLiteDatabaseCorruptException || exception instanceof SQLiteCantOpenDatabaseException) {
                deleteDatabase();
            }

            // keep the events in the in-memory buffer
            insertCount = insertIntoMemory(events);
        }

        // db is null when opening failed; the trace helper skips null.
        traceTempEvents(db);
        return insertCount;
    }

    /**
     * Merges events into the buffer by Event equality, with the same rules as the collect step.
     * Events are stored by reference, so callers must not recycle them afterwards. Events that
     * already carry temp ids came from the table and are rejected with IllegalStateException,
     * which keeps table rows and buffer entries separate. Returns the summed counts, e.g. two
     * events with counts 2 and 3 return 5.
     */
    private int insertIntoMemory(Map<Event, Event> events) {
        int insertCount = 0;

        for (Map.Entry<Event, Event> entry: events.entrySet()) {
            final Event event = entry.getValue();
            insertCount += event.count;

            if (event.tempIds != null && event.tempIds.size() > 0) {
                throw new IllegalStateException("Can't insert events from the storage");
            }

            final Event storedEvent = tempBuffer.events.get(event);
            if (storedEvent == null) {
                tempBuffer.events.put(event, event);
            } else {
                // The lookup found an entry, so equals must hold; this guards the hashCode and
                // equals contract before fields are merged.
                if (!storedEvent.equals(event)) {
                    throw new IllegalArgumentException("Event filter key must be equal before joining");
                }
                storedEvent.count += event.count;
                if ((storedEvent.flags & 2) == 2) {
                    if (storedEvent.timestamp <= event.timestamp) {
                        storedEvent.timestamp = event.timestamp;
                        storedEvent.value = event.value;
                        storedEvent.sessionId = event.sessionId;
                        storedEvent.metadata = event.metadata;
                    }
                } else {
                    if (storedEvent.timestamp <= event.timestamp) {
                        storedEvent.timestamp = event.timestamp;
                        storedEvent.sessionId = event.sessionId;
                    }
                    if (storedEvent.sumValue != null) {
                        storedEvent.sumValue = storedEvent.sumValue + event.sumValue;
                        storedEvent.maxValue = Math.max(storedEvent.maxValue, event.maxValue);
                        storedEvent.minValue = Math.min(storedEvent.minValue, event.minValue);
                    }
                }
                if (storedEvent.tempIds != null && event.tempIds != null && !event.tempIds.isEmpty()) {
                    storedEvent.tempIds.addAll(event.tempIds);
                }
            }
        }

        FileLog.d("EventStorage", "In memory events count: %d, collected count: %d",
                tempBuffer.events.size(), events.size());

        return insertCount;
    }

    /**
     * Handles an acknowledged batch. Buffered events are removed from memory first; the rest are
     * deleted from the temp table and copied to the perm table in one transaction. Afterwards the
     * perm table may be trimmed once, and debug traces run. An empty list returns before any
     * database access.
     */
    private void removeTempEvents(@NonNull List<Event> events) {
        FileLog.v("EventStorage", "remove tmp events (size = %d)", events.size());

        if (events.isEmpty()) {
            return;
        }

        // Splits the batch. Events with temp ids, and events not found in the buffer, are passed
        // on to the database path. Example: a batch of 5 with 2 buffered events and 3 table events
        // removes 2 from memory and leaves 3 for the table.
        if (!tempBuffer.events.isEmpty()) {
            final int bufferSize = tempBuffer.events.size();
            final List<Event> skippedEvents = new LinkedList<>();

            for (Event event : events) {
                // events read from the storage are not in the in-memory buffer
                if (event.tempIds != null && event.tempIds.size() > 0) {
                    skippedEvents.add(event);
                    continue;
                }

                // remove returns null when no equal event is stored, so such events are kept in
                // the list for the database path.
                if (tempBuffer.events.remove(event) == null) {
                    skippedEvents.add(event);
                }
            }

            FileLog.d("FallbackEventBuffer", "Removed: %d, left: %d,  skipped: %d",
                    bufferSize - tempBuffer.events.size(), tempBuffer.events.size(), skippedEvents.size());
            // From here on only the events that were not removed from the buffer are processed.
            events = skippedEvents;
        }

        if (events.isEmpty()) {
            FileLog.d("EventStorage", "No storage events to remove, in memory temp count: %d",
                    tempBuffer.events.size());
            return;
        }

        final long queryStartTime = System.nanoTime();
        SQLiteDatabase db = null;
        Throwable exception = null;

        try {
            // isContiguousRange fills this sorted set with every temp id of the batch, merged ids
            // included.
            final TreeSet<Long> tempIds = new TreeSet<>();
            final boolean hasRange = isContiguousRange(events, tempIds);
            FileLog.v("EventStorage", "remove tmp events (has range = %s)", hasRange);

            db = dbHelper.getWritableDatabase();
            db.beginTransaction();

            // Contiguous ids are deleted with one range statement bound to the smallest and
            // largest id. The deleted count must equal the number of ids: ids 40 to 50 must delete
            // 11 rows. A mismatch throws, and the transaction is rolled back.
            if (hasRange) {
                SQLiteStatement deleteRangeStatement = statements
                        [EventDbHelper.StatementType.DELETE_TEMP_EVENT_RANGE_STATEMENT.ordinal()];

                if (deleteRangeStatement == null) {
                    deleteRangeStatement = db.compileStatement(
                            EventDbHelper.buildStatementSql(
                                    EventDbHelper.StatementType.DELETE_TEMP_EVENT_RANGE_STATEMENT
                            ));

                    statements[EventDbHelper.StatementType.DELETE_TEMP_EVENT_RANGE_STATEMENT.ordinal()] =
                            deleteRangeStatement;
                }

                deleteRangeStatement.clearBindings();
                deleteRangeStatement.bindLong(1, tempIds.first());
                deleteRangeStatement.bindLong(2, tempIds.last());
                final long deletedCount = deleteRangeStatement.executeUpdateDelete();
                if (deletedCount != tempIds.size()) {
                    FileLog.e("EventStorage", String.format(Locale.US, "Failed to delete ranged events (expected: %d, actual: %d)",
                            tempIds.size(), deletedCount));
                    throw new IllegalStateException("Failed to delete ranged events");
                }
            } else {
                // Non-contiguous ids are deleted one by one, and each delete must remove exactly
                // one row or the transaction is rolled back.
                for (Long tempId: tempIds) {
                    SQLiteStatement deleteStatement = statements[EventDbHelper.StatementType
                            .DELETE_TEMP_EVENT_STATEMENT.ordinal()];

                    if (deleteStatement == null) {
                        deleteStatement = db.compileStatement(
                                EventDbHelper.buildStatementSql(
                                        EventDbHelper.StatementType.DELETE_TEMP_EVENT_STATEMENT
                                ));

                        statements[EventDbHelper.StatementType.DELETE_TEMP_EVENT_STATEMENT.ordinal()] =
                                deleteStatement;
                    }

                    deleteStatement.clearBindings();
                    deleteStatement.bindLong(1, tempId);

                    if (deleteStatement.executeUpdateDelete() != 1) {
                        throw new IllegalStateException("Failed to delete event");
                    }
                }
            }

            // insert into perm event db
            insertPermEvents(db, events);
            // Any exception escaping the perm insert skips this mark, so the temp deletions are
            // rolled back as well. A full disk is handled inside insertPermEvents, and then the
            // deletions still commit.
            db.setTransactionSuccessful();

            if (startConfig.isDebugMode()) {
                FileLog.d("EventStorage", "query [%s] time: %d", "remove temp events",
                        TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - queryStartTime));
            }

            // Events are recycled only after a successful commit; a failed batch keeps its
            // objects, and its rows stay in the temp table.
            Event.recycleAll(events);
        }catch (SQLException e) {
            exception = e;
        } catch (Throwable t) {
            exception = new Exception(t);
        } finally {
            if (db != null) {
                try {
                    if (db.inTransaction()) {
                        db.endTransaction();
                    }
                } catch (SQLException e) {
                    exception = e;
                }
            }
        }

        if (exception != null) {
            FileLog.e("EventStorage", "Failed to remove temp events", exception);

            if (exception instanceof SQLiteDatabaseCorruptException || exception instanceof SQLiteCantOpenDatabaseException) {
                deleteDatabase();
            }

            // A full disk drops the whole perm table through a freshly compiled statement, outside
            // any transaction. A second full-disk error during that clear is only logged.
            if (exception instanceof SQLiteFullException) {
                // full disk: drop all perm events
                if (db != null) {
                    try {
                        SQLiteStatement clearStatement = db.compileStatement(EventDbHelper.clearPermEventsSql);
                        int dropCount = clearStatement.executeUpdateDelete();
                        FileLog.d("EventStorage", "All %d perm events deleted", dropCount);
                    } catch (SQLiteFullException e) {
                        FileLog.e("EventStorage", "Failed to delete perm events", e);
                    }
                }
            }
        }

        // Trims the perm table to its newest 1000 rows. Example: 1250 rows give deleteCount 250,
        // which is bound to the delete statement inside its own transaction. A count that does not
        // match is only logged, and the transaction still commits. Any exception leaves
        // permTableChecked false, so the trim is tried again on the next removal.
        if (!permTableChecked) {
            FileLog.v("EventStorage", "check perm table size");
            final long startTime = System.nanoTime();
            SQLiteDatabase permDb = null;
            boolean hasTransaction = false; // end the transaction only if it was started

            try {
                permDb = dbHelper.getWritableDatabase();
                SQLiteStatement selectPermCountStatement = statements
                        [EventDbHelper.StatementType.SELECT_PERM_EVENT_COUNT_STATEMENT.ordinal()];

                if (selectPermCountStatement == null) {
                    selectPermCountStatement = permDb.compileStatement(EventDbHelper.buildStatementSql(
                            EventDbHelper.StatementType.SELECT_PERM_EVENT_COUNT_STATEMENT
                    ));

                    statements[EventDbHelper.StatementType.SELECT_PERM_EVENT_COUNT_STATEMENT.ordinal()] =
                            selectPermCountStatement;
                }

                selectPermCountStatement.clearBindings();
                long permEventsCount = selectPermCountStatement.simpleQueryForLong();
                FileLog.v("EventStorage", "perm events count = %d", permEventsCount);
                long deleteCount = permEventsCount - 1000L;

                if (deleteCount > 0L) {
                    hasTransaction = true;
                    permDb.beginTransaction();

                    SQLiteStatement deletePermEventStatement = statements
                            [EventDbHelper.StatementType.DELETE_PERM_EVENT_STATEMENT.ordinal()];

                    if (deletePermEventStatement == null) {
                        deletePermEventStatement = permDb.compileStatement(EventDbHelper.buildStatementSql(
                                EventDbHelper.StatementType.DELETE_PERM_EVENT_STATEMENT
                        ));

                        statements[EventDbHelper.StatementType.DELETE_PERM_EVENT_STATEMENT.ordinal()] =
                                deletePermEventStatement;
                    }

                    deletePermEventStatement.clearBindings();
                    deletePermEventStatement.bindLong(1, deleteCount);
                    final long deletedCount = deletePermEventStatement.executeUpdateDelete();
                    if (deletedCount != deleteCount) {
                        FileLog.e("EventStorage", "failed to remove extra perm events");
                    } else {
                        FileLog.v("EventStorage", "perm events deleted count = %d",
                                deletedCount);
                    }

                    permDb.setTransactionSuccessful();
                }

                if (startConfig.isDebugMode()) {
                    FileLog.d("EventStorage", "query [%s] time: %d", "check perm table size",
                            TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTime));
                }

                permTableChecked = true;
            } catch (Throwable t) {
                FileLog.e("EventStorage", "Failed to check perm events table size", t);
            } finally {
                // endTransaction is called only when beginTransaction ran; the check above can
                // fail before any transaction exists.
                if (permDb != null && hasTransaction) {
                    try {
                        if (permDb.inTransaction()) {
                            permDb.endTransaction();
                        }
                    } catch (SQLException e) {
                        FileLog.e("EventStorage", "Failed to check perm events table size (trx)", e);
                    }
                }
            }
        }

        // Both traces run only in debug mode and skip a null db, which happens when the database
        // path was never reached.
        traceTempEvents(db);
        tracePermEvents(db);
    }


    /**
     * Copies acknowledged events into the perm table. Every event is skipped while the
     * "notify_save_events" feature is off, and events passing hasFlagOne are always skipped. The
     * others go through insertOrUpdatePermEvent and are counted as updates or inserts for the
     * debug log. It must run inside the caller's transaction.
     */
    private void insertPermEvents(@NonNull SQLiteDatabase db, @NonNull List<Event> events) {
        int insertCount = 0;
        int updateCount = 0;
        int skipCount = 0;
        long insertTime = 0L;

        try {
            for (Event event : events) {
                // featureApi is a Lazy, so the plugin is obtained on first use; the flag is
                // checked again for every event.
                if (!featureApi.get().isFeatureEnabled("notify_save_events")
                        || Event.hasFlagOne(event.flags)) {
                    skipCount++;
                    continue;
                }

                final long trxStartTime = System.nanoTime();
                if (insertOrUpdatePermEvent(db, event)) {
                    updateCount++;
                } else {
                    insertCount++;
                }
                insertTime += System.nanoTime() - trxStartTime;
            }

            if (startConfig.isDebugMode()) {
                final int totalCount = insertCount + updateCount;
                // The average covers written events only. It is 0 when none were written, which
                // avoids division by zero: for example 4 writes taking 8 ms in total log 2 ms.
                final long averageTime = totalCount == 0 ? 0L : insertTime / totalCount;

                FileLog.v("EventStorage",
                        "inserted into perm db count: %d\n" +
                        "updated in perm db count: %d\n" +
                        "skipped in perm db count: %d\n" +
                        "average insert/update time: %d",
                        insertCount, updateCount, skipCount, TimeUnit.NANOSECONDS.toMillis(averageTime));
            }
        } catch (SQLiteFullException e1) {
            FileLog.e("EventStorage", "Failed to insert perm events");
            // full disk: drop all perm events
            if (db != null) {
                try {
                    SQLiteStatement clearStatement = db.compileStatement(EventDbHelper.clearPermEventsSql);
                    int dropCount = clearStatement.executeUpdateDelete();
                    FileLog.d("EventStorage", "All %d perm events deleted", dropCount);
                } catch (SQLiteFullException e2) {
                    FileLog.e("EventStorage", "Failed to delete perm events", e2);
                }
            }
        }
    }

    /**
     * Collects every temp id into a sorted set, where duplicates collapse, and checks that
     * neighbouring ids differ by exactly one. {40, 41, 42} gives true; {40, 42} gives false. Any
     * event with a null id list throws. At least one id must exist, because first() is read.
     */
    private boolean isContiguousRange(@NonNull List<Event> events, @NonNull TreeSet<Long> tempIds) {
        final long startTime = System.nanoTime();

        for (Event event : events) {
            if (event.tempIds == null) {
                throw new IllegalStateException("Temporary event must have an assigned tempId");
            }

            tempIds.addAll(event.tempIds);
        }

        boolean hasRange = true;

        Long lastId = tempIds.first();
        for (Long tempId: tempIds) {
            // On the first iteration tempId equals lastId, so the comparison starts with the
            // second id.
            if (lastId.equals(tempId)) {
                continue;
            }

            // lastId is unboxed against the long expression, so this compares values, not Long
            // references.
            if (lastId != tempId - 1) {
                hasRange = false;
                break;
            }

            lastId = tempId;
        }

        if (startConfig.isDebugMode()) {
            FileLog.d("EventStorage", "query [%s] time: %d", "check range",
                    TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTime));
        }

        if (startConfig.isDebugMode()) {
            FileLog.v("EventStorage", "event range (%d, %d) check result: %s",
                    tempIds.first(), tempIds.last(), hasRange);
        }

        return hasRange;
    }

    /**
     * Returns true when an existing row was updated or replaced, and false when a new row was
     * inserted. Events passing hasFlagTwo update the row with their key and insert when none
     * exists. Other events insert first, and a constraint conflict on an existing row turns into
     * an update. Exceptions other than constraint violations propagate to the caller's
     * transaction.
     */
    private boolean insertOrUpdatePermEvent(@NonNull SQLiteDatabase db, @NonNull Event event) {
        if (Event.hasFlagTwo(event.flags)) {
            try {
                SQLiteStatement updateStatement = statements
                        [EventDbHelper.StatementType.UPDATE_PERM_PROPERTY_STATEMENT.ordinal()];

                if (updateStatement == null) {
                    updateStatement = db.compileStatement(EventDbHelper.buildStatementSql(
                            EventDbHelper.StatementType.UPDATE_PERM_PROPERTY_STATEMENT
                    ));

                    statements[EventDbHelper.StatementType.UPDATE_PERM_PROPERTY_STATEMENT.ordinal()] =
                            updateStatement;
                }

                updateStatement.clearBindings();
                if (event.value == null) {
                    updateStatement.bindNull(1);
                } else {
                    updateStatement.bindString(1, event.value);
                }
                updateStatement.bindLong(2, event.timestamp);
                updateStatement.bindString(3, event.key);
                final int updateCount = updateStatement.executeUpdateDelete();

                // No row holds this key yet, so the event is inserted as a new row.
                if (updateCount == 0) {
                    SQLiteStatement statement = statements
                            [EventDbHelper.StatementType.INSERT_PERM_EVENT_STATEMENT.ordinal()];

                    if (statement == null) {
                        statement = db.compileStatement(EventDbHelper.buildStatementSql(
                                EventDbHelper.StatementType.INSERT_PERM_EVENT_STATEMENT
                        ));

                        statements[EventDbHelper.StatementType.INSERT_PERM_EVENT_STATEMENT.ordinal()] =
                                statement;
                    }

                    statement.clearBindings();

                    // The perm key defaults to key for bit-2 events and to key plus value
                    // otherwise. Key "open" with value "menu" gives "openmenu"; a null value gives
                    // just "open". The event is changed in place.
                    if (event.extra == null) {
                        if ((event.flags & 2) == 2) {
                            event.extra = event.key;
                        } else {
                            event.extra = event.key + (event.value == null ? "" : event.value);
                        }
                    }

                    statement.bindString(1, event.extra);
                    statement.bindString(2, event.key);
                    if (event.value == null) {
                        statement.bindNull(3);
                    } else {
                        statement.bindString(3, event.value);
                    }

                    if (event.sumValue == null) {
                        statement.bindNull(4);
                    } else {
                        statement.bindLong(4, event.sumValue);
                    }
                    if (event.maxValue == null) {
                        statement.bindNull(5);
                    } else {
                        statement.bindLong(5, event.maxValue);
                    }
                    if (event.minValue == null) {
                        statement.bindNull(6);
                    } else {
                        statement.bindLong(6, event.minValue);
                    }
                    statement.bindLong(7, event.timestamp);
                    statement.bindLong(8, event.count);

                    statement.execute();
                    return false;
                } else if (updateCount != 1) {
                    SQLiteStatement deleteStatement = statements
                            [EventDbHelper.StatementType.DELETE_PERM_PROPERTY_STATEMENT.ordinal()];

                    if (deleteStatement == null) {
                        deleteStatement = db.compileStatement(
                                EventDbHelper.buildStatementSql(
                                        EventDbHelper.StatementType.DELETE_PERM_PROPERTY_STATEMENT
                                ));

                        statements[EventDbHelper.StatementType.DELETE_PERM_PROPERTY_STATEMENT.ordinal()] =
                                deleteStatement;
                    }

                    deleteStatement.clearBindings();
                    deleteStatement.bindString(1, event.key);
                    final int deleteCount = deleteStatement.executeUpdateDelete();
                    if (deleteCount != updateCount) {
                        FileLog.e("EventStorage", String.format(Locale.US, "Failed to delete property (deleted count: %d, updated count: %d)",
                                deleteCount, updateCount));
                        throw new IllegalStateException("Failed to delete property");
                    } else {
                        SQLiteStatement insertStatement = statements
                                [EventDbHelper.StatementType.INSERT_PERM_EVENT_STATEMENT.ordinal()];

                        if (insertStatement == null) {
                            insertStatement = db.compileStatement(
                                    EventDbHelper.buildStatementSql(
                                            EventDbHelper.StatementType.INSERT_PERM_EVENT_STATEMENT
                                    ));

                            statements[EventDbHelper.StatementType.INSERT_PERM_EVENT_STATEMENT.ordinal()] =
                                    insertStatement;
                        }

                        insertStatement.clearBindings();

                        if (event.extra == null) {
                            if ((event.flags & 2) == 2) {
                                event.extra = event.key;
                            } else {
                                event.extra = event.key + (event.value == null ? "" : event.value);
                            }
                        }

                        insertStatement.bindString(1, event.extra);
                        insertStatement.bindString(2, event.key);
                        if (event.value == null) {
                            insertStatement.bindNull(3);
                        } else {
                            insertStatement.bindString(3, event.value);
                        }

                        if (event.sumValue == null) {
                            insertStatement.bindNull(4);
                        } else {
                            insertStatement.bindLong(4, event.sumValue);
                        }
                        if (event.maxValue == null) {
                            insertStatement.bindNull(5);
                        } else {
                            insertStatement.bindLong(5, event.maxValue);
                        }
                        if (event.minValue == null) {
                            insertStatement.bindNull(6);
                        } else {
                            insertStatement.bindLong(6, event.minValue);
                        }
                        insertStatement.bindLong(7, event.timestamp);
                        insertStatement.bindLong(8, event.count);

                        insertStatement.execute();
                        return true;
                    }
                } else {
                    return true;
                }
            } catch (SQLiteConstraintException e) {
                SQLiteStatement statement = statements
                        [EventDbHelper.StatementType.INSERT_PERM_EVENT_STATEMENT.ordinal()];

                if (statement == null) {
                    statement = db.compileStatement(EventDbHelper.buildStatementSql(
                            EventDbHelper.StatementType.INSERT_PERM_EVENT_STATEMENT
                    ));

                    statements[EventDbHelper.StatementType.INSERT_PERM_EVENT_STATEMENT.ordinal()] =
                            statement;
                }

                statement.clearBindings();

                if (event.extra == null) {
                    if ((event.flags & 2) == 2) {
                        event.extra = event.key;
                    } else {
                        event.extra = event.key + (event.value == null ? "" : event.value);
                    }
                }

                statement.bindString(1, event.extra);
                statement.bindString(2, event.key);
                if (event.value == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, event.value);
                }

                if (event.sumValue == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindLong(4, event.sumValue);
                }
                if (event.maxValue == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindLong(5, event.maxValue);
                }
                if (event.minValue == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindLong(6, event.minValue);
                }
                statement.bindLong(7, event.timestamp);
                statement.bindLong(8, event.count);

                statement.execute();
                return false;
            }
        } else {
            try {
                SQLiteStatement statement = statements[EventDbHelper.StatementType
                        .INSERT_PERM_EVENT_STATEMENT.ordinal()];

                if (statement == null) {
                    statement = db.compileStatement(
                            EventDbHelper.buildStatementSql(
                                    EventDbHelper.StatementType.INSERT_PERM_EVENT_STATEMENT
                            ));

                    statements[EventDbHelper.StatementType.INSERT_PERM_EVENT_STATEMENT.ordinal()] =
                            statement;
                }

                statement.clearBindings();

                if (event.extra == null) {
                    if ((event.flags & 2) == 2) {
                        event.extra = event.key;
                    } else {
                        event.extra = event.key + (event.value == null ? "" : event.value);
                    }
                }

                statement.bindString(1, event.extra);
                statement.bindString(2, event.key);
                if (event.value == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, event.value);
                }

                if (event.sumValue == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindLong(4, event.sumValue);
                }
                if (event.maxValue == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindLong(5, event.maxValue);
                }
                if (event.minValue == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindLong(6, event.minValue);
                }
                statement.bindLong(7, event.timestamp);
                statement.bindLong(8, event.count);

                statement.execute();
                // Insert succeeded, so a new row exists for this perm key.
                return false;
            } catch (SQLiteConstraintException e) {
                SQLiteStatement statement;
                // Choosing the update: with a text value, or with any aggregate missing, only
                // count and timestamp are bound, matched by perm key. Otherwise count, sum, max,
                // min and timestamp are bound. The else branch therefore needs all three
                // aggregates non-null, since they are unboxed by bindLong.
                if (event.value != null || event.sumValue == null || event.minValue == null || event.maxValue == null) {
                    statement = statements[EventDbHelper.StatementType
                            .UPDATE_PERM_EVENT_STATEMENT.ordinal()];

                    if (statement == null) {
                        statement = db.compileStatement(
                                EventDbHelper.buildStatementSql(
                                        EventDbHelper.StatementType.UPDATE_PERM_EVENT_STATEMENT
                                ));

                        statements[EventDbHelper.StatementType.UPDATE_PERM_EVENT_STATEMENT.ordinal()] =
                                statement;
                    }

                    statement.clearBindings();
                    statement.bindLong(1, event.count);
                    statement.bindLong(2, event.timestamp);
                    if (event.extra == null) {
                        if ((event.flags & 2) == 2) {
                            event.extra = event.key;
                        } else {
                            event.extra = event.key + (event.value == null ? "" : event.value);
                        }
                    }
                    statement.bindString(3, event.extra);
                } else {
                    statement = statements[EventDbHelper.StatementType
                            .UPDATE_PERM_EVENT_LONG_STATEMENT.ordinal()];

                    if (statement == null) {
                        statement = db.compileStatement(
                                EventDbHelper.buildStatementSql(
                                        EventDbHelper.StatementType.UPDATE_PERM_EVENT_LONG_STATEMENT
                                ));

                        statements[EventDbHelper.StatementType.UPDATE_PERM_EVENT_LONG_STATEMENT.ordinal()] =
                                statement;
                    }

                    statement.clearBindings();
                    statement.bindLong(1, event.count);
                    statement.bindLong(2, event.sumValue);
                    statement.bindLong(3, event.maxValue);
                    statement.bindLong(4, event.minValue);
                    statement.bindLong(5, event.timestamp);
                    if (event.extra == null) {
                        if ((event.flags & 2) == 2) {
                            event.extra = event.key;
                        } else {
                            event.extra = event.key + (event.value == null ? "" : event.value);
                        }
                    }
                    statement.bindString(6, event.extra);
                }

                final long updated_count = statement.executeUpdateDelete();
                // Exactly one row must match the perm key; otherwise the exception aborts the
                // caller's transaction.
                if (updated_count != 1) {
                    FileLog.e("EventStorage", String.format(Locale.US, "Failed to update event (updated count: %d)",
                            updated_count));
                    throw new IllegalStateException("Failed to update event");
                }

                return true;
            }
        }
    }

    /**
     * Logs each selected event in debug mode only, labelled as property or event by hasFlagTwo.
     */
    private void traceSelectedEvents(LinkedList<Event> temp_events) {
        if (startConfig.isDebugMode()) {
            for (Event event : temp_events) {
                if (Event.hasFlagTwo(event.flags)) {
                    FileLog.v("EventStorage", "selected temp property %s", event);
                } else {
                    FileLog.v("EventStorage", "selected temp event %s", event);
                }
            }
        }
    }

    /**
     * Debug-only statistic. It reads the whole temp table (limit Integer.MAX_VALUE) and the
     * buffer, groups events by Event equality to count distinct categories, and logs the
     * timestamps at both ends of the combined list. Table rows come first, then buffered events,
     * so the ends are list positions, not necessarily the oldest and newest. Read failures are
     * only logged.
     */
    private void traceTempEvents(@Nullable SQLiteDatabase db) {
        if (startConfig.isDebugMode() && db != null) {
            HashMap<Event, LinkedList<Event>> eventsMap = new HashMap<>();
            final LinkedList<Event> allEvents = new LinkedList<>();
            final LinkedList<Event> dbEvents = new LinkedList<>();
            Cursor cursor = null;

            try {
                cursor = db.rawQuery(EventDbHelper.buildSelectTempEventsQuery(Integer.MAX_VALUE), null);
                if (cursor.moveToFirst()) {
                    do {
                        Event event = Event.fromCursor(cursor);
                        LinkedList<Event> events = eventsMap.get(event);

                        if (events == null) {
                            events = new LinkedList<>();
                            eventsMap.put(event, events);
                        }

                        events.add(event);
                        allEvents.add(event);
                        dbEvents.add(event);
                    } while (cursor.moveToNext());
                } else {
                    FileLog.v("EventStorage", "temp db is empty");
                }
            } catch (Throwable t) {
                FileLog.e("EventStorage", "failed to read temp events for tracing", t);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            if (!tempBuffer.events.isEmpty()) {
                // Iterates the buffer in the comparator's order through a separate priority queue,
                // so the buffer itself is not modified.
                final EventSelector selector = tempBuffer;
                final PriorityQueue<Event> queue = selector.events.isEmpty() ? null
                        : new PriorityQueue<>(selector.events.size(), EventSelector.comparator);
                if (queue != null) {
                    queue.addAll(selector.events.values());
                }

                final Iterator<Event> it = new EventSelectorIterator(selector, queue);

                while (it.hasNext()) {
                    final Event event = it.next();
                    LinkedList<Event> events = eventsMap.get(event);

                    if (events == null) {
                        events = new LinkedList<>();
                        eventsMap.put(event, events);
                    }

                    events.add(event);
                    allEvents.add(event);
                }
            }

            // Formatting runs only when at least one event was found, since getFirst would throw
            // on an empty list.
            if (!allEvents.isEmpty()) {
                final Calendar cal = Calendar.getInstance(Locale.ENGLISH);

                cal.setTimeInMillis(allEvents.getFirst().timestamp);
                final String l_time = DateFormat.format("dd-MM-yyyy hh:mm:ss:sss", cal).toString();
                cal.setTimeInMillis(allEvents.getLast().timestamp);
                final String r_time = DateFormat.format("dd-MM-yyyy hh:mm:ss:sss", cal).toString();

                FileLog.v("EventStorage",
                        "events in temp db count: %d\n" +
                        "events in temp memory count: %d\n" +
                        "event categories in temp db count: %d\n" +
                        "from %s(%d) to %s(%d)",
                        allEvents.size(), tempBuffer.events.size(), eventsMap.size(),
                        l_time, allEvents.getFirst().timestamp,
                        r_time, allEvents.getLast().timestamp);
            }

            // Only objects read from the table are recycled; buffered events are still owned by
            // tempBuffer.
            Event.recycleAll(dbEvents);
        }
    }

    /**
     * Debug-only statistic over the perm table. Rows are grouped by perm key, which is derived as
     * on insert when the row has none, and the count, category count and boundary timestamps are
     * logged. All events read are recycled. Read failures are only logged.
     */
    private void tracePermEvents(@Nullable SQLiteDatabase db) {
        if (startConfig.isDebugMode() && db != null) {
            Cursor cursor = null;

            try {
                cursor = db.rawQuery(EventDbHelper.buildSelectAllPermEventsQuery(), null);
                HashMap<String, LinkedList<Event>> eventsMap = new HashMap<>();
                final LinkedList<Event> allEvents = new LinkedList<>();

                if (cursor.moveToFirst()) {
                    do {
                        Event event = Event.fromShortCursor(cursor);

                        // build the perm key if it is not set
                        if (event.extra == null) {
                            if ((event.flags & 2) == 2) {
                                event.extra = event.key;
                            } else {
                                event.extra = event.key + (event.value == null ? "" : event.value);
                            }
                        }

                        LinkedList<Event> events = eventsMap.get(event.extra);

                        if (events == null) {
                            events = new LinkedList<>();

                            // build the perm key if it is not set
                            if (event.extra == null) {
                                if ((event.flags & 2) == 2) {
                                    event.extra = event.key;
                                } else {
                                    event.extra = event.key + (event.value == null ? "" : event.value);
                                }
                            }

                            eventsMap.put(event.extra, events);
                        }

                        events.add(event);
                        allEvents.add(event);
                    } while (cursor.moveToNext());

                    // Inside the non-empty branch, so getFirst and getLast always have an element.
                    final Calendar cal = Calendar.getInstance(Locale.ENGLISH);

                    cal.setTimeInMillis(allEvents.getFirst().timestamp);
                    final String l_time = DateFormat.format("dd-MM-yyyy hh:mm:ss:sss", cal).toString();
                    cal.setTimeInMillis(allEvents.getLast().timestamp);
                    final String r_time = DateFormat.format("dd-MM-yyyy hh:mm:ss:sss", cal).toString();

                    FileLog.v("EventStorage",
                            "events in perm db count: %d\n" +
                            "event categories in perm db count: %d\n" +
                            "from %s(%d) to %s(%d)",
                            allEvents.size(), eventsMap.size(),
                            l_time, allEvents.getFirst().timestamp,
                            r_time, allEvents.getLast().timestamp);
                }

                Event.recycleAll(allEvents);
            } catch (Throwable t) {
                FileLog.e("EventStorage", "failed to read perm events for tracing", t);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Statements are nulled before the helper closes, because they belong to the closed
     * connection. The next use reopens the database through the helper and recompiles each
     * statement lazily.
     */
    private void closeConnection() {
        for (int i = 0; i < statements.length; i++) {
            statements[i] = null;
        }

        dbHelper.close();
    }

    /**
     * Drops cached statements, closes the helper and removes the "collected_events.db" file
     * through the context. A failed delete is only logged. Pending events and the in-memory buffer
     * are not touched.
     */
    private void deleteDatabase() {
        FileLog.d("EventStorage", "delete database started");

        for (int i = 0; i < statements.length; i++) {
            statements[i] = null;
        }

        dbHelper.close();

        if (!context.deleteDatabase("collected_events.db")) {
            FileLog.e("EventStorage", "failed to delete database");
        }

        FileLog.d("EventStorage", "database has been dropped successfully");
    }

    /**
     * Reads all perm rows matching key and value in one query and hands them to the listener as
     * short events. Any exception, including one raised inside the listener, is reported through
     * onError and logged; the cursor is closed in every case.
     */
    private void readPermEvents(@NonNull String key, @Nullable String value, @NonNull EventsListener eventsListener) {
        FileLog.v("EventStorage", "query perm events (%s, %s)", key, value);
        Cursor cursor = null;

        try {
            final long queryStartTime = System.nanoTime();
            final SQLiteDatabase db = dbHelper.getReadableDatabase();
            cursor = db.rawQuery(EventDbHelper.buildSelectPermEventsQuery(key, value), null);
            final LinkedList<Event> events = new LinkedList<>();

            if (cursor.moveToFirst()) {
                do {
                    events.add(Event.fromShortCursor(cursor));
                } while (cursor.moveToNext());
            }

            if (startConfig.isDebugMode()) {
                for (Event event : events) {
                    FileLog.v("EventStorage", "perm event %s", event);
                }
            }

            eventsListener.onCompleted(events.size(), events);

            if (startConfig.isDebugMode()) {
                FileLog.d("EventStorage", "query [%s] time: %d", "select perm events",
                        TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - queryStartTime));
            }
        } catch (Exception e) {
            eventsListener.onError(e);
            FileLog.e("EventStorage", "failed to query perm events", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Inner class so it can reach the outer statement cache and helper. On an uncaught worker
     * error it clears the cache and closes the database, logs any error from that cleanup without
     * rethrowing it, and then always forwards the original error to the delegate.
     */
    final class DbFatalErrorHandler implements Thread.UncaughtExceptionHandler {
        @NonNull
        private final Thread.UncaughtExceptionHandler delegate;

        private DbFatalErrorHandler(@NonNull Thread.UncaughtExceptionHandler delegate) {
            this.delegate = delegate;
        }

        @Override
        public final void uncaughtException(Thread thread, Throwable exception) {
            FileLog.e("EventStorage", exception, "Db fatal error in thread: %s", thread);

            try {
                for (int i = 0; i < statements.length; i++) {
                    statements[i] = null;
                }
                dbHelper.close();
            } catch (Throwable t) {
                FileLog.e("EventStorage", "Failed to proceed emergency db close");
            }

            delegate.uncaughtException(thread, exception);
        }
    }
}
