/*
 * Collects events reported from any thread and keeps them in a temporary SQLite table until a
 * caller confirms them, then folds confirmed events into a permanent table. addEvent and
 * addEventMap queue events in a lock-free queue and re-arm a 500 ms collect timer on a private
 * worker dispatcher. handleMessage re-posts calls from other threads to that worker, so every
 * private database step runs on one thread. On the worker, flushEventBuffer merges equal events
 * and inserts them in one transaction, or merges them into an in-memory fallback map when inserts
 * fail or that map already holds entries. Readers page through temp events with loadEventsByType,
 * and storeEvents deletes a confirmed batch from temp storage and writes it to the permanent
 * table. The cached compiled statements are bound to the open connection, so every path that
 * closes it also clears them.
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
import android.text.format.DateFormat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import dagger.Lazy;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.notify.core.api.ApplicationModule;
import ru.pelraro.notify.core.api.ComponentDispatcher;
import ru.pelraro.notify.core.utils.FileLog;
import ru.pelraro.notify.core.utils.components.BusMessageType;
import ru.pelraro.notify.core.utils.components.MessageBus;
import ru.pelraro.notify.core.utils.components.MessageBusUtils;
import ru.pelraro.notify.core.utils.components.MessageHandler;
import ru.pelraro.notify.core.utils.json.JsonParser;

/**
 * EventStorageImpl - class for saving events in local database
 */

@SuppressWarnings({"WeakerAccess", "UnusedReturnValue"})
public class EventStorageImpl implements EventStorage, MessageHandler {

    private static final String TAG = "EventStorage";

    // Row cap for the permanent table. removeTempEvents applies it by deleting the excess, once
    // per instance after the first successful check. For example, 1250 stored rows give an excess
    // of 250, which is bound into the delete statement.
    private static final int PERM_TABLE_SIZE_LIMIT = 1000;

    // Producer side of the pipeline: addEvent and addEventMap offer to it from any thread.
    // flushEventBuffer is the only consumer and runs on the worker. clearEvents empties it from
    // the caller's thread.
    private final ConcurrentLinkedQueue<Event> eventBuffer = new ConcurrentLinkedQueue<>();
    // Holds events, keyed by their own equality, when the database could not take them. While it
    // is non-empty, flushEventBuffer sends every new batch here rather than to the table. Entries
    // leave through removeTempEvents or EVENT_STORAGE_CLEAR.
    private final EventBuffer fallbackEventBuffer = new EventBuffer();

    private final ApplicationModule.ApplicationStartConfig config;
    private final ComponentDispatcher storageDispatcher;
    private final Lazy<NotifyApiSettings> settings;
    private final SQLiteOpenHelper eventsDb;
    private final MessageBus bus;

    // compiled statements cached by their type
    private final SQLiteStatement[] statements = new SQLiteStatement[EventDbHelper.SqlStatement.values().length];

    // Becomes true only after a perm-size check finishes without an exception. A failed check
    // leaves it false, so the next removal tries again.
    private boolean permEventTableSizeChecked = false;

    // Used only to delete the database file by name in deleteDatabase.
    private final Context context;

    // Only stores collaborators and builds the worker dispatcher; no database connection is opened
    // here. The helper opens one on the first getWritableDatabase or getReadableDatabase call on
    // the worker.
    @Inject
    EventStorageImpl(
            @NonNull Context context,
            @NonNull SQLiteOpenHelper eventsDb,
            @NonNull Thread.UncaughtExceptionHandler defaultHandler,
            @NonNull ApplicationModule.ApplicationStartConfig config,
            @NonNull MessageBus bus,
            @NonNull Lazy<NotifyApiSettings> settings
    ) {
        this.context = context;
        this.config = config;
        this.bus = bus;
        this.settings = settings;
        this.eventsDb = eventsDb;
        // This instance is the dispatcher's message handler, so internal messages such as the
        // collect and timeout timers come back through handleMessage. The wrapped default handler
        // lets a crash on the worker close the connection before the usual crash handling runs.
        this.storageDispatcher = new ComponentDispatcher("lanrabex_event_storage_worker", this, new UncaughtHandler(defaultHandler));
    }

    // Single entry point for bus messages and the dispatcher's own timed messages. It returns true
    // for every type it handles. A type without a case raises IllegalArgumentException.
    @Override
    public boolean handleMessage(@NonNull Message message) {
        // A message arriving on a foreign thread is queued to the worker unchanged and reported as
        // handled. The worker later runs this method again with it, which keeps the connection,
        // the statement cache and the fallback map on one thread.
        if (!storageDispatcher.isCurrentThread()) {
            storageDispatcher.getDispatcher().sendMessage(message);
            return true;
        }
        // Every handled message restarts a 300_000 ms (five minute) idle timer. Removing the
        // pending one first keeps at most one timeout queued.
        storageDispatcher.getDispatcher().removeMessages(BusMessageType.EVENT_STORAGE_CONNECTION_TIMEOUT.ordinal());
        storageDispatcher.getDispatcher().sendEmptyMessageDelayed(BusMessageType.EVENT_STORAGE_CONNECTION_TIMEOUT.ordinal(), 300_000L);
        BusMessageType type = MessageBusUtils.getType(message,
                TAG, config.isDebugMode() ? MessageBusUtils.TraceType.EXTENDED : MessageBusUtils.TraceType.NONE);
        switch (type) {
            case EVENT_STORAGE_COLLECT_EVENT:
                // Arrives 500 ms after the last addEvent or addEventMap call, because each of
                // those calls re-arms the timer.
                flushEventBuffer();
                break;
            case EVENT_STORAGE_QUERY_TEMP_EVENTS:
                // Arguments are read by position: 0 is the page limit, 1 is the previous batch or
                // null, and 2 is the listener, matching createMultipleArgs in loadEventsByType.
                selectTempEvents(
                        MessageBusUtils.getArg(message, Integer.class, 0),
                        (List<Event>) MessageBusUtils.getArgList(message, Event.class, 1),
                        MessageBusUtils.<EventsListener>getArg(message, EventsListener.class, 2)
                );
                break;
            case EVENT_STORAGE_QUERY_TEMP_EVENTS_COUNT:
                selectTempEventsCount(MessageBusUtils.<EventsListener>getArg(message, EventsListener.class));
                break;
            case EVENT_STORAGE_QUERY_PERM_EVENTS:
                selectPermEvents(
                        MessageBusUtils.getArg(message, String.class, 0),
                        MessageBusUtils.getArg(message, String.class, 1),
                        MessageBusUtils.<EventsListener>getArg(message, EventsListener.class, 2)
                );
                break;
            case EVENT_STORAGE_REMOVE_EVENTS:
                removeTempEvents((List<Event>) MessageBusUtils.getArgList(message, Event.class));
                break;
            case EVENT_STORAGE_CLEAR:
                // The in-memory copies are dropped together with the file, so events survive in
                // neither store after a clear.
                fallbackEventBuffer.events.clear();
                deleteDatabase();
                break;
            case EVENT_STORAGE_CONNECTION_TIMEOUT:
                FileLog.d(TAG, "Close connection after timeout");
                // The prologue above has just re-armed this same timeout while handling it.
                // Removing it again keeps an idle worker from closing the connection every five
                // minutes.
                storageDispatcher.getDispatcher().removeMessages(BusMessageType.EVENT_STORAGE_CONNECTION_TIMEOUT.ordinal());
                closeConnection();
                break;
            case API_RESET:
                // clearEvents empties the queue now but only posts EVENT_STORAGE_CLEAR. The map
                // and file are therefore wiped when that follow-up message runs on this worker.
                clearEvents();
                break;
            case API_SHUTDOWN:
                storageDispatcher.shutdown();
                break;
            case API_STOP:
                FileLog.d(TAG, "Close connection and stop dispatcher");
                // The connection is closed while the worker still runs, before the dispatcher is
                // stopped.
                closeConnection();
                storageDispatcher.stop();
                break;
            default:
                throw new IllegalArgumentException("EventStorage is not implemented");
        }
        return true;
    }

    // Callable from any thread. Before queueing, it turns the value into a form Event.obtain or
    // obtainWithLongValue accepts. Values of hasFlagTwo events, which are logged as properties,
    // are never converted.
    @Override
    public final void addEvent(@NonNull String key, @Nullable Object value, @Nullable Map<String, String> properties,
                               @NonNull String sessionId, @Nullable String metadata, int flags, long timestamp) {
        Event newEvent;
        // A String stays a string. A Long or Integer goes through obtainWithLongValue. An int[],
        // long[] or String[] is turned into text. Any other object reaches Event.obtain unchanged.
        if (value != null && !Event.hasFlagTwo(flags)) {
            if (value instanceof String) {
                newEvent = Event.obtain(key, value, properties, sessionId, metadata, flags, timestamp);
            } else {
                Long longValue;
                if (value instanceof Long) {
                    longValue = (Long) value;
                } else if (value instanceof Integer) {
                    longValue = ((Integer) value).longValue();
                } else {
                    longValue = null;
                }
                if (longValue != null) {
                    newEvent = Event.obtainWithLongValue(key, longValue, properties, sessionId, metadata, flags, timestamp);
                } else {
                    Class<?> cls = value.getClass();
                    // Only three array types are rendered. For example, new int[]{1, 2} becomes
                    // "[1, 2]", while a double[] stays as it is.
                    if (cls.isArray()) {
                        Class<?> itemCls = cls.getComponentType();
                        if (itemCls == int.class) {
                            value = Arrays.toString((int[]) value);
                        } else if (itemCls == long.class) {
                            value = Arrays.toString((long[]) value);
                        } else if (itemCls == String.class) {
                            value = Arrays.toString((String[]) value);
                        }
                    }
                    newEvent = Event.obtain(key, value, properties, sessionId, metadata, flags, timestamp);
                }
            }
        } else {
            newEvent = Event.obtain(key, value, properties, sessionId, metadata, flags, timestamp);
        }
        eventBuffer.offer(newEvent);
        // postpone collection until no new events arrive for a while
        storageDispatcher.getDispatcher().removeMessages(
                BusMessageType.EVENT_STORAGE_COLLECT_EVENT.ordinal());
        // Because every call cancels and re-arms the collect message, events arriving at 0, 300
        // and 600 ms are all collected together at about 1100 ms.
        storageDispatcher.getDispatcher().sendEmptyMessageDelayed(BusMessageType.EVENT_STORAGE_COLLECT_EVENT.ordinal(), 500);
    }

    // Drains the queue into a map that merges equal events, then writes the batch to the table or
    // to the fallback map. It posts EVENTS_COLLECTED with the summed event counts. An empty queue
    // leaves events null, so nothing is written or posted. Both selects call it first so that
    // queued events are visible to readers.
    private void flushEventBuffer() {
        Map<Event, Event> events = null;
        Event event;
        while ((event = eventBuffer.poll()) != null) {
            if (events == null) {
                events = new HashMap<>();
            }
            // The map stores each event as its own value, which lets the first instance of a
            // filter key be found again so later duplicates can be merged into it.
            Event oldEvent = events.get(event);
            if (oldEvent != null) {
                // The duplicate's counts and newer fields are taken into the kept instance before
                // the duplicate is returned to the pool.
                joinEvent(oldEvent, event);
                // reusing same event object
                Event.recycle(event);
            } else {
                events.put(event, event);
            }
        }
        if (events != null) {
            FileLog.v(TAG, "collect events (count = %d)", events.size());
            int count;
            // Once memory holds anything, new events are merged with those copies too. This keeps
            // them from growing a separate table row for the same key.
            if (fallbackEventBuffer.events.isEmpty()) {
                count = insertTempEvents(events);
            } else {
                count = bufferInMemoryEvents(events);
            }
            // The count is the sum of merged counts, not the number of map entries. For example,
            // two "click" events and one "view" event give 2 entries and a count of 3.
            bus.post(MessageBusUtils.createOneArg(BusMessageType.EVENT_STORAGE_EVENTS_COLLECTED, count));
        }
    }

    // merges the source event into the target event with the same filter key
    private static void joinEvent(@NonNull Event target, @NonNull Event source) {
        // Precondition: both events must be equal, meaning the same filter key according to the
        // exception message. Otherwise IllegalArgumentException is thrown.
        if (!target.equals(source)) {
            throw new IllegalArgumentException("Event filter key must be equal before joining");
        }
        // Occurrence counts always add up, whichever branch follows.
        target.count += source.count;
        // With bit 2 set in the target's flags, the newer event replaces the whole payload. Ties
        // go to the source because the test is <=, so at timestamp 100 a source value "b" replaces
        // a target value "a".
        if ((target.flags & 2) == 2) {
            if (target.timestamp <= source.timestamp) {
                target.timestamp = source.timestamp;
                target.value = source.value;
                target.properties = source.properties;
                target.sessionId = source.sessionId;
                target.metadata = source.metadata;
            }
        } else {
            // Other events keep the target's value, properties and metadata. Only the timestamp
            // and session move to the later event.
            if (target.timestamp <= source.timestamp) {
                target.timestamp = source.timestamp;
                target.sessionId = source.sessionId;
            }
            // Long aggregates combine only when the target carries a sum. For example, target sum
            // 5, max 4, min 1 and source sum 3, max 3, min 3 give sum 8, max 4, min 1.
            if (target.sumValue != null) {
                target.sumValue = target.sumValue + source.sumValue;
                target.maxValue = Math.max(target.maxValue.longValue(), source.maxValue.longValue());
                target.minValue = Math.min(target.minValue.longValue(), source.minValue.longValue());
            }
        }
        // Merged events collect the temp row ids of both sides. A later removal then deletes every
        // row that went into the merge.
        if (target.tempIds != null && source.tempIds != null && !source.tempIds.isEmpty()) {
            target.tempIds.addAll(source.tempIds);
        }
    }

    // Writes the whole batch in one transaction and returns the summed counts. On success, the
    // events go back to the pool. On any error, the batch moves into the fallback map and the same
    // count is returned, so callers see no difference. A corrupt or unopenable file is also
    // deleted.
    private int insertTempEvents(@NonNull Map<Event, Event> events) {
        long start = System.nanoTime();
        SQLiteDatabase eventsDb = null;
        Throwable error = null;
        int count = 0;
        try {
            eventsDb = this.eventsDb.getWritableDatabase();
            // With one transaction, a failing row rolls back the rows already inserted in this
            // batch. The whole batch then goes to memory and is never split between the two
            // stores.
            eventsDb.beginTransaction();
            for (Map.Entry<Event, Event> eventEntry : events.entrySet()) {
                Event sessionEvent = eventEntry.getValue();
                count += sessionEvent.count;
                if (config.isDebugMode()) {
                    if (Event.hasFlagTwo(sessionEvent.flags)) {
                        FileLog.v(TAG, "collect property: %s", sessionEvent);
                    } else {
                        FileLog.v(TAG, "collect event: %s", sessionEvent);
                    }
                }
                SQLiteStatement insertStatement = getOrCreateStatement(eventsDb, EventDbHelper.SqlStatement.INSERT_TEMP_EVENT_STATEMENT);
                // The cached statement is reused for every row. Clearing resets all ten parameters
                // to null, which matters because metadata (10) is bound only when present and
                // would otherwise carry over from the previous event.
                insertStatement.clearBindings();
                insertStatement.bindString(1, sessionEvent.sessionId);
                insertStatement.bindString(2, sessionEvent.key);
                // When properties exist, the value and properties are packed together as JSON in
                // column 3. Otherwise the raw value is stored, or NULL when there is none.
                String storageValue = sessionEvent.properties != null && !sessionEvent.properties.isEmpty() ? JsonParser.toJson(
                        new Event.StorageValue(sessionEvent.value, sessionEvent.properties)) : sessionEvent.value;
                if (storageValue == null) {
                    insertStatement.bindNull(3);
                } else {
                    insertStatement.bindString(3, storageValue);
                }
                if (sessionEvent.sumValue == null) {
                    insertStatement.bindNull(4);
                } else {
                    insertStatement.bindLong(4, sessionEvent.sumValue);
                }
                if (sessionEvent.maxValue == null) {
                    insertStatement.bindNull(5);
                } else {
                    insertStatement.bindLong(5, sessionEvent.maxValue);
                }
                if (sessionEvent.minValue == null) {
                    insertStatement.bindNull(6);
                } else {
                    insertStatement.bindLong(6, sessionEvent.minValue);
                }
                insertStatement.bindLong(7, sessionEvent.timestamp);
                insertStatement.bindLong(8, sessionEvent.count);
                // Bit 8 is added exactly when the value column holds the JSON package. For
                // example, flags 2 with properties are stored as 10.
                int flags = sessionEvent.flags | (sessionEvent.properties != null && !sessionEvent.properties.isEmpty()
                        ? 8 : 0);
                insertStatement.bindLong(9, flags);
                if (sessionEvent.metadata != null) {
                    insertStatement.bindString(10, sessionEvent.metadata);
                }
                insertStatement.execute();
            }
            eventsDb.setTransactionSuccessful();
            if (config.isDebugMode()) {
                FileLog.d(TAG, "query [%s] time: %d", "insert temp events", TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start));
            }
        } catch (SQLException e) {
            error = e;
        } catch (Throwable t) {
            // Non-SQL failures are wrapped, so they still send the batch to memory, but the
            // instanceof checks below never match them and never delete the file.
            error = new Exception(t);
        } finally {
            try {
                // Ending a transaction that was never marked successful rolls it back. The
                // inTransaction check skips the call when opening or beginning failed.
                if (eventsDb != null && eventsDb.inTransaction()) {
                    eventsDb.endTransaction();
                }
            } catch (SQLException e) {
                // A failure while committing replaces any earlier result, so the batch also goes
                // to memory even if every insert ran.
                error = e;
            }
        }
        if (error == null) {
            // Recycling happens only on success, because on failure these same objects become keys
            // of the fallback map.
            Event.recycleAll(events.values());
        } else {
            FileLog.e(TAG, "Failed to collect events", error);
            // The file is deleted so that the helper creates a new one on the next open. The
            // current batch still goes to memory below.
            if (error instanceof SQLiteDatabaseCorruptException || error instanceof SQLiteCantOpenDatabaseException) {
                deleteDatabase();
            }
            count = bufferInMemoryEvents(events);
        }
        // Runs on both outcomes. eventsDb is null when the open itself failed, and the trace then
        // does nothing.
        traceTempEvents(eventsDb);
        return count;
    }

    // Merges events into the fallback map by equality and returns their summed counts. It throws
    // IllegalStateException for an event that carries temp ids, because removeTempEvents looks up
    // such events only in the database and would never remove their memory copy.
    private int bufferInMemoryEvents(Map<Event, Event> events) {
        int count = 0;
        for (Map.Entry<Event, Event> eventEntry : events.entrySet()) {
            Event sessionEvent = eventEntry.getValue();
            count += sessionEvent.count;
            if (sessionEvent.tempIds != null && sessionEvent.tempIds.size() > 0) {
                throw new IllegalStateException("Can't insert events from the storage");
            }
            Event bufferedEvent = fallbackEventBuffer.events.get(sessionEvent);
            if (bufferedEvent != null) {
                joinEvent(bufferedEvent, sessionEvent);
            } else {
                fallbackEventBuffer.events.put(sessionEvent, sessionEvent);
            }
        }
        FileLog.d(TAG, "In memory events count: %d, collected count: %d",
                fallbackEventBuffer.events.size(), events.size());
        return count;
    }

    // Despite its name, this queues EVENT_STORAGE_REMOVE_EVENTS: the confirmed batch leaves temp
    // storage and is written to the permanent table on the worker. On success the events are
    // recycled, so the caller must not use them afterwards.
    @Override
    public final void storeEvents(@NonNull List<Event> events) {
        Message message = MessageBusUtils.createOneArg(BusMessageType.EVENT_STORAGE_REMOVE_EVENTS, events);
        storageDispatcher.getDispatcher().sendMessage(message);
    }

    // Events without temp ids are removed from the fallback map. The rest are deleted from the
    // temp table by id and written to the permanent table in one transaction. Afterwards, a
    // one-time trim of the permanent table runs, followed by debug traces. Errors are logged, not
    // thrown: rolled-back rows stay in the temp table and can be selected again.
    private void removeTempEvents(@NonNull List<Event> events) {
        FileLog.v(TAG, "remove tmp events (size = %d)", events.size());
        if (events.isEmpty()) {
            return;
        }
        List<Event> storageEvents;
        // When the fallback map is empty, the whole batch takes the database path without being
        // split.
        if (!events.isEmpty() && !fallbackEventBuffer.events.isEmpty()) {
            int sizeBefore = fallbackEventBuffer.events.size();
            LinkedList<Event> skipped = new LinkedList<>();
            for (Event event : events) {
                // events with temp ids live in the database, not in memory
                if (event.tempIds != null && event.tempIds.size() > 0) {
                    skipped.add(event);
                    continue;
                }
                // remove returns null for an event that is not in memory. Such events are passed
                // on to the database path with the id-carrying ones.
                if (fallbackEventBuffer.events.remove(event) == null) {
                    skipped.add(event);
                }
            }
            FileLog.d("FallbackEventBuffer", "Removed: %d, left: %d,  skipped: %d",
                    sizeBefore - fallbackEventBuffer.events.size(), fallbackEventBuffer.events.size(), skipped.size());
            storageEvents = skipped;
        } else {
            storageEvents = events;
        }
        // Every event was served from memory, so no connection is opened for this call.
        if (storageEvents.isEmpty()) {
            FileLog.d(TAG, "No storage events to remove, in memory temp count: %d", fallbackEventBuffer.events.size());
            return;
        }
        long start = System.nanoTime();
        SQLiteDatabase eventsDb = null;
        Throwable error = null;
        try {
            TreeSet<Long> tempIds = new TreeSet<>();
            // Fills the sorted set with every temp id in the batch and reports whether the ids run
            // without gaps.
            boolean withinRange = checkTempIdRange(storageEvents, tempIds);
            FileLog.v(TAG, "remove tmp events (has range = %s)", withinRange);
            eventsDb = this.eventsDb.getWritableDatabase();
            eventsDb.beginTransaction();
            // Contiguous ids allow a single range delete. For example, ids {5, 6, 7} bind 5 and 7
            // and must delete exactly 3 rows. Any other count throws and rolls back the
            // transaction.
            if (withinRange) {
                SQLiteStatement deleteRange = getOrCreateStatement(eventsDb, EventDbHelper.SqlStatement.DELETE_TEMP_EVENT_RANGE_STATEMENT);
                deleteRange.clearBindings();
                deleteRange.bindLong(1, tempIds.first());
                deleteRange.bindLong(2, tempIds.last());
                long count = deleteRange.executeUpdateDelete();
                if (count != tempIds.size()) {
                    FileLog.e(TAG, String.format(Locale.US,
                            "Failed to delete ranged events (expected: %d, actual: %d)", tempIds.size(), count));
                    throw new IllegalStateException("Failed to delete ranged events");
                }
            } else {
                // With gaps, each id is deleted on its own. Every delete must hit exactly one row,
                // or the batch is rolled back.
                for (Long tempId : tempIds) {
                    SQLiteStatement deleteStatement = getOrCreateStatement(eventsDb, EventDbHelper.SqlStatement.DELETE_TEMP_EVENT_STATEMENT);
                    deleteStatement.clearBindings();
                    deleteStatement.bindLong(1, tempId);
                    long count = deleteStatement.executeUpdateDelete();
                    if (count != 1) {
                        throw new IllegalStateException("Failed to delete event");
                    }
                }
            }
            // The permanent write shares the delete's transaction. An exception escaping it
            // restores the temp rows. A full disk, however, is handled inside insertPermEvents and
            // lets this commit go ahead.
            insertPermEvents(eventsDb, storageEvents);
            eventsDb.setTransactionSuccessful();
            if (config.isDebugMode()) {
                FileLog.d(TAG, "query [%s] time: %d", "remove temp events", TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start));
            }
            // reusing same event objects
            // WARNING: no event instances after this method should be used at writing sub system
            Event.recycleAll(storageEvents);
        } catch (SQLException e) {
            error = e;
        } catch (Throwable t) {
            error = new Exception(t);
        } finally {
            try {
                if (eventsDb != null && eventsDb.inTransaction()) {
                    eventsDb.endTransaction();
                }
            } catch (SQLException e) {
                error = e;
            }
        }
        // Failed batches are not recycled. Their rows remain in the temp table after the rollback.
        if (error != null) {
            FileLog.e(TAG, "Failed to remove temp events", error);
            if (error instanceof SQLiteDatabaseCorruptException
                    || error instanceof SQLiteCantOpenDatabaseException) {
                deleteDatabase();
            }
            // On a full disk, every permanent row is deleted to free space. This statement is
            // compiled ad hoc and closed right away instead of being cached.
            if (error instanceof SQLiteFullException) {
                if (eventsDb != null) {
                    try {
                        SQLiteStatement clearPermDb = eventsDb.compileStatement(EventDbHelper.clearPermEventsSql);
                        try {
                            int rowsDeleted = clearPermDb.executeUpdateDelete();
                            FileLog.d(TAG, "All %d perm events deleted", rowsDeleted);
                        } finally {
                            clearPermDb.close();
                        }
                    } catch (SQLiteFullException e) {
                        FileLog.e(TAG, "Failed to delete perm events", e);
                    }
                }
            }
        }
        // Runs after every removal until one check succeeds, even if the removal itself failed,
        // and opens its own connection handle.
        if (!permEventTableSizeChecked) {
            FileLog.v(TAG, "check perm table size");
            boolean inTransaction = false;
            start = System.nanoTime();
            SQLiteDatabase db = null;
            try {
                db = this.eventsDb.getWritableDatabase();
                SQLiteStatement statement = getOrCreateStatement(db, EventDbHelper.SqlStatement.SELECT_PERM_EVENT_COUNT_STATEMENT);
                statement.clearBindings();
                long count = statement.simpleQueryForLong();
                FileLog.v(TAG, "perm events count = %d", count);
                // The count becomes the excess over the limit. For example, 900 rows give -100, so
                // nothing is deleted, yet the check still counts as done.
                count -= PERM_TABLE_SIZE_LIMIT;
                if (count > 0) {
                    // The local flag is set before beginTransaction, so the finally block also
                    // checks db.inTransaction() before ending the transaction.
                    inTransaction = true;
                    db.beginTransaction();
                    SQLiteStatement deleteStatement = getOrCreateStatement(db, EventDbHelper.SqlStatement.DELETE_PERM_EVENT_STATEMENT);
                    deleteStatement.clearBindings();
                    deleteStatement.bindLong(1, count);
                    long countResult = deleteStatement.executeUpdateDelete();
                    // A mismatching delete count is only logged. The transaction is still
                    // committed and the check is marked done.
                    if (countResult != count) {
                        FileLog.e(TAG, "failed to remove extra perm events");
                    } else {
                        FileLog.v(TAG, "perm events deleted count = %d", countResult);
                    }
                    db.setTransactionSuccessful();
                }
                if (config.isDebugMode()) {
                    FileLog.d(TAG, "query [%s] time: %d", "check perm table size", TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start));
                }
                permEventTableSizeChecked = true;
            } catch (Throwable e) {
                FileLog.e(TAG, "Failed to check perm events table size", e);
            } finally {
                try {
                    if (db != null && inTransaction && db.inTransaction()) {
                        db.endTransaction();
                    }
                } catch (SQLException e) {
                    FileLog.e(TAG, "Failed to check perm events table size (trx)", e);
                }
            }
        }
        // Both traces use the connection from the removal step, which stays null when that open
        // failed.
        traceTempEvents(eventsDb);
        tracePermEvents(eventsDb);
    }

    // Writes each confirmed event to the permanent table unless the "notify_save_events" feature
    // is off or Event.hasFlagOne is true for its flags. A full disk ends the loop here and clears
    // the permanent table, and the exception is not rethrown. The caller's transaction therefore
    // still commits the temp deletions.
    private void insertPermEvents(@NonNull SQLiteDatabase eventsDb, @NonNull List<Event> permEvents) {
        try {
            int insertCount = 0;
            int updateCount = 0;
            int skippedCount = 0;
            long timeSum = 0L;
            for (Event event : permEvents) {
                // The feature flag is read through the Lazy holder once per event, not once per
                // batch.
                if (settings.get().isFeatureEnabled("notify_save_events") && !Event.hasFlagOne(event.flags)) {
                    long start = System.nanoTime();
                    // The insert runs only when the property update returned false. The update
                    // counter counts both property updates and inserts that hit an existing row.
                    // The insert counter counts only fresh rows.
                    if (updatePermEvent(eventsDb, event) || insertPermEvent(eventsDb, event)) {
                        updateCount++;
                    } else {
                        insertCount++;
                    }
                    timeSum += System.nanoTime() - start;
                } else {
                    skippedCount++;
                }
            }
            if (config.isDebugMode()) {
                int count = insertCount + updateCount;
                // Average time per written event. Dividing only when count is non-zero avoids a
                // division by zero for a batch that was entirely skipped.
                long time = count == 0 ? 0 : timeSum / count;
                FileLog.v(TAG, "inserted into perm db count: %d\nupdated in perm db count: %d\n" +
                        "skipped in perm db count: %d\naverage insert/update time: %d",
                        insertCount, updateCount, skippedCount, TimeUnit.NANOSECONDS.toMillis(time));
            }
        } catch (SQLiteFullException e) {
            FileLog.e(TAG, "Failed to insert perm events");
            if (eventsDb != null) {
                try {
                    SQLiteStatement clearPermDb = eventsDb.compileStatement(EventDbHelper.clearPermEventsSql);
                    int rowsDeleted = clearPermDb.executeUpdateDelete();
                    FileLog.d(TAG, "All %d perm events deleted", rowsDeleted);
                } catch (SQLiteFullException e2) {
                    FileLog.e(TAG, "Failed to delete perm events", e2);
                }
            }
        }
    }

    // Every event must carry a temp id list, or IllegalStateException is thrown. The TreeSet sorts
    // the ids and removes duplicates, so a gap check on neighbours is enough. If no ids are
    // collected at all, first() throws NoSuchElementException.
    private boolean checkTempIdRange(@NonNull List<Event> events, @NonNull TreeSet<Long> tempIds) {
        boolean withinRange = true;
        long start = System.nanoTime();
        for (Event sessionEvent : events) {
            if (sessionEvent.tempIds == null) {
                throw new IllegalStateException("Temporary event must have an assigned tempId");
            }
            tempIds.addAll(sessionEvent.tempIds);
        }
        // Starting from the first id makes the first loop pass match itself and skip. A set holds
        // no duplicates, so that is the only time the equals test is true.
        Long prev = tempIds.first();
        for (Long curr : tempIds) {
            if (prev.equals(curr)) {
                continue;
            }
            // prev unboxes against the long value curr - 1, so the test is numeric. For example,
            // for {3, 4, 6}, at 6 the value is 5, which differs from prev 4, so the range check
            // fails.
            if (prev != curr - 1) {
                withinRange = false;
                break;
            }
            prev = curr;
        }
        if (config.isDebugMode()) {
            FileLog.d(TAG, "query [%s] time: %d", "check range", TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start));
        }
        if (config.isDebugMode()) {
            FileLog.v(TAG, "event range (%d, %d) check result: %s",
                    tempIds.first(), tempIds.last(), withinRange);
        }
        return withinRange;
    }

    // Returns true when a flag-two row with this key was changed. When more than one row matched,
    // all rows with that key are deleted and the event is written anew; the deleted count must
    // equal the updated count, or the whole removal transaction is rolled back. A constraint violation, a zero match or a
    // non-flag-two event returns false.
    private boolean updatePermEvent(@NonNull SQLiteDatabase eventsDb, @NonNull Event event) throws SQLException {
        if (Event.hasFlagTwo(event.flags)) {
            try {
                SQLiteStatement updateStatement = getOrCreateStatement(eventsDb, EventDbHelper.SqlStatement.UPDATE_PERM_PROPERTY_STATEMENT);
                updateStatement.clearBindings();
                // Parameter order: 1 is the value, or NULL, 2 is the timestamp, and 3 is the key
                // that selects the rows to change.
                if (event.value == null) {
                    updateStatement.bindNull(1);
                } else {
                    updateStatement.bindString(1, event.value);
                }
                updateStatement.bindLong(2, event.timestamp);
                updateStatement.bindString(3, event.key);
                int countResult = updateStatement.executeUpdateDelete();
                if (countResult == 0) {
                    return false;
                }
                // Several matching rows are reduced to one. All rows for the key are deleted and a
                // single row is written through insertPermEvent, whose return value is not needed
                // here.
                if (countResult > 1) {
                    SQLiteStatement deleteStatement = getOrCreateStatement(eventsDb, EventDbHelper.SqlStatement.DELETE_PERM_PROPERTY_STATEMENT);
                    deleteStatement.clearBindings();
                    deleteStatement.bindString(1, event.key);
                    int deleteCount = deleteStatement.executeUpdateDelete();
                    if (deleteCount != countResult) {
                        FileLog.e(TAG, String.format(Locale.US,
                                "Failed to delete property (deleted count: %d, updated count: %d)", deleteCount, countResult));
                        throw new IllegalStateException("Failed to delete property");
                    }
                    insertPermEvent(eventsDb, event);
                }
                return true;
            } catch (SQLiteConstraintException e) {
                return false;
            }
        }
        return false;
    }

    // Writes the event under its event_id: the key alone for a property, else the key with the
    // value as the temp table stores it. A row already stored under that id gets the event's count,
    // and its long aggregates, added to it instead, and true comes back.
    private boolean insertPermEvent(@NonNull SQLiteDatabase eventsDb, @NonNull Event event) throws SQLException {
        String storageValue = event.properties != null && !event.properties.isEmpty() ? JsonParser.toJson(
                new Event.StorageValue(event.value, event.properties)) : event.value;
        // For example, key "screen" with value "main" and no properties gives id "screenmain",
        // while a hasFlagTwo event or a null value gives just "screen". With properties, the JSON
        // package takes the place of the value.
        String eventId = Event.hasFlagTwo(event.flags) || storageValue == null ? event.key : event.key + storageValue;
        try {
            SQLiteStatement insertStatement = getOrCreateStatement(eventsDb, EventDbHelper.SqlStatement.INSERT_PERM_EVENT_STATEMENT);
            insertStatement.clearBindings();
            insertStatement.bindString(1, eventId);
            insertStatement.bindString(2, event.key);
            // Unbound parameters stay null after clearBindings. A missing value, or a partly
            // missing aggregate set, is stored as NULL.
            if (event.value != null) {
                insertStatement.bindString(3, event.value);
            }
            if (event.sumValue != null && event.maxValue != null && event.minValue != null) {
                insertStatement.bindLong(4, event.sumValue);
                insertStatement.bindLong(5, event.maxValue);
                insertStatement.bindLong(6, event.minValue);
            }
            insertStatement.bindLong(7, event.timestamp);
            insertStatement.bindLong(8, event.count);
            insertStatement.executeInsert();
            return false;
        } catch (SQLiteConstraintException e) {
            // The long statement is chosen only for valueless events with all three aggregates. It
            // binds count, sum, max, min, timestamp and id, so the id lands at index 6. The plain
            // statement binds count, timestamp and id, with the id at index 3.
            boolean isLong = event.value == null && event.sumValue != null && event.maxValue != null && event.minValue != null;
            SQLiteStatement updateStatement = getOrCreateStatement(eventsDb, isLong
                    ? EventDbHelper.SqlStatement.UPDATE_PERM_EVENT_LONG_STATEMENT
                    : EventDbHelper.SqlStatement.UPDATE_PERM_EVENT_STATEMENT);
            updateStatement.clearBindings();
            int index = 1;
            updateStatement.bindLong(index++, event.count);
            if (isLong) {
                updateStatement.bindLong(index++, event.sumValue);
                updateStatement.bindLong(index++, event.maxValue);
                updateStatement.bindLong(index++, event.minValue);
            }
            updateStatement.bindLong(index++, event.timestamp);
            updateStatement.bindString(index, eventId);
            // Exactly one row must match the id. Otherwise IllegalStateException propagates to
            // removeTempEvents, which rolls back the whole removal.
            if (updateStatement.executeUpdateDelete() != 1) {
                throw new IllegalStateException("Failed to update perm event");
            }
            return true;
        }
    }

    // Compiles each statement type once and caches it by ordinal. The compiled statement belongs
    // to the connection it was compiled on, so closeConnection, deleteDatabase and the crash
    // handler clear the cache and the next call compiles against the new connection. Callers clear
    // bindings before every use.
    private SQLiteStatement getOrCreateStatement(SQLiteDatabase eventsDb, EventDbHelper.SqlStatement type) {
        SQLiteStatement statement = statements[type.ordinal()];
        if (statement == null) {
            statement = eventsDb.compileStatement(EventDbHelper.getStatementSql(type));
            statements[type.ordinal()] = statement;
        }
        return statement;
    }

    // Debug-only summary of temp storage. It reads every temp row, appends the fallback events in
    // the buffer's comparator order, groups them by equality to count categories, and logs the
    // counts and the timestamps at both ends of the list. Read failures are only logged.
    private void traceTempEvents(@Nullable SQLiteDatabase eventsDb) {
        if (config.isDebugMode() && eventsDb != null) {
            Map<Event, LinkedList<Event>> categories = new HashMap<>();
            LinkedList<Event> events = new LinkedList<>();
            Cursor cursor = null;
            try {
                cursor = eventsDb.rawQuery(EventDbHelper.selectTempEvents(Integer.MAX_VALUE), null);
                if (cursor.moveToFirst()) {
                    do {
                        Event event = Event.fromCursor(cursor);
                        LinkedList<Event> category = categories.get(event);
                        if (category == null) {
                            category = new LinkedList<>();
                            categories.put(event, category);
                        }
                        category.add(event);
                        events.add(event);
                    } while (cursor.moveToNext());
                } else {
                    FileLog.v(TAG, "temp db is empty");
                }
            } catch (Throwable t) {
                FileLog.e(TAG, "failed to read temp events for tracing", t);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            // The snapshot holds only the rows read from the database, so the final recycle never
            // touches events still owned by the fallback map.
            LinkedList<Event> dbEvents = new LinkedList<>(events);
            if (!fallbackEventBuffer.events.isEmpty()) {
                // in memory events in the buffer's order
                PriorityQueue<Event> queue = new PriorityQueue<>(fallbackEventBuffer.events.size(), EventBuffer.COMPARATOR);
                queue.addAll(fallbackEventBuffer.events.values());
                Event event;
                while ((event = queue.poll()) != null) {
                    LinkedList<Event> category = categories.get(event);
                    if (category == null) {
                        category = new LinkedList<>();
                        categories.put(event, category);
                    }
                    category.add(event);
                    events.add(event);
                }
            }
            // The dates come from the first and last list entries, with database rows first and
            // memory events after them, not from the smallest and largest timestamps.
            if (!events.isEmpty()) {
                Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
                calendar.setTimeInMillis(events.getFirst().timestamp);
                String from = DateFormat.format("dd-MM-yyyy hh:mm:ss:sss", calendar).toString();
                calendar.setTimeInMillis(events.getLast().timestamp);
                String to = DateFormat.format("dd-MM-yyyy hh:mm:ss:sss", calendar).toString();
                FileLog.v(TAG, "events in temp db count: %d\nevents in temp memory count: %d\n" +
                                "event categories in temp db count: %d\nfrom %s(%d) to %s(%d)",
                        events.size(), fallbackEventBuffer.events.size(), categories.size(),
                        from, events.getFirst().timestamp, to, events.getLast().timestamp);
            }
            Event.recycleAll(dbEvents);
        }
    }

    // Debug-only summary of the permanent table: row count, category count and the first and last
    // timestamps. Each event is recycled after reading. An empty table logs nothing.
    private void tracePermEvents(@Nullable SQLiteDatabase eventsDb) {
        if (config.isDebugMode() && eventsDb != null) {
            Cursor cursor = null;
            try {
                cursor = eventsDb.rawQuery(EventDbHelper.selectAllPermEvents(), null);
                Map<String, LinkedList<Event>> categories = new HashMap<>();
                LinkedList<Event> events = new LinkedList<>();
                if (cursor.moveToFirst()) {
                    do {
                        Event event = Event.fromCursorBasic(cursor);
                        // A missing filter key is rebuilt locally. With bit 2 set, the key alone
                        // is used; otherwise the key, value and properties are joined, so key
                        // "open" with value "x" gives "openx".
                        if (event.filterKey == null) {
                            if ((event.flags & 2) == 2) {
                                event.filterKey = event.key;
                            } else {
                                event.filterKey = event.key + (event.value == null ? "" : event.value)
                                        + (event.properties == null ? "" : event.properties);
                            }
                        }
                        LinkedList<Event> category = categories.get(event.filterKey);
                        if (category == null) {
                            category = new LinkedList<>();
                            categories.put(event.filterKey, category);
                        }
                        category.add(event);
                        events.add(event);
                    } while (cursor.moveToNext());
                    Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
                    calendar.setTimeInMillis(events.getFirst().timestamp);
                    String from = DateFormat.format("dd-MM-yyyy hh:mm:ss:sss", calendar).toString();
                    calendar.setTimeInMillis(events.getLast().timestamp);
                    String to = DateFormat.format("dd-MM-yyyy hh:mm:ss:sss", calendar).toString();
                    FileLog.v(TAG, "events in perm db count: %d\nevent categories in perm db count: %d\n" +
                                    "from %s(%d) to %s(%d)",
                            events.size(), categories.size(), from, events.getFirst().timestamp,
                            to, events.getLast().timestamp);
                }
                Event.recycleAll(events);
            } catch (Throwable t) {
                FileLog.e(TAG, "failed to read perm events for tracing", t);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    // Applies the same value conversion as addEvent to every entry, but with null properties. All
    // entries share the session, metadata, flags and timestamp. The collect timer is re-armed once
    // for the whole map, even when the map is empty.
    @Override
    public final void addEventMap(@NonNull Map<String, Object> eventMap,
                                  @NonNull String sessionId, @Nullable String metadata, int flags, long timestamp) {
        for (Map.Entry<String, Object> keyValue : eventMap.entrySet()) {
            String key = keyValue.getKey();
            Object value = keyValue.getValue();
            Event newEvent;
            if (value != null && !Event.hasFlagTwo(flags)) {
                if (value instanceof String) {
                    newEvent = Event.obtain(key, value, null, sessionId, metadata, flags, timestamp);
                } else {
                    Long longValue;
                    if (value instanceof Long) {
                        longValue = (Long) value;
                    } else if (value instanceof Integer) {
                        longValue = ((Integer) value).longValue();
                    } else {
                        longValue = null;
                    }
                    if (longValue != null) {
                        newEvent = Event.obtainWithLongValue(key, longValue, null, sessionId, metadata, flags, timestamp);
                    } else {
                        Class<?> cls = value.getClass();
                        if (cls.isArray()) {
                            Class<?> itemCls = cls.getComponentType();
                            if (itemCls == int.class) {
                                value = Arrays.toString((int[]) value);
                            } else if (itemCls == long.class) {
                                value = Arrays.toString((long[]) value);
                            } else if (itemCls == String.class) {
                                value = Arrays.toString((String[]) value);
                            }
                        }
                        newEvent = Event.obtain(key, value, null, sessionId, metadata, flags, timestamp);
                    }
                }
            } else {
                newEvent = Event.obtain(key, value, null, sessionId, metadata, flags, timestamp);
            }
            eventBuffer.offer(newEvent);
        }
        // postpone collection until no new events arrive for a while
        storageDispatcher.getDispatcher().removeMessages(
                BusMessageType.EVENT_STORAGE_COLLECT_EVENT.ordinal());
        storageDispatcher.getDispatcher().sendEmptyMessageDelayed(
                BusMessageType.EVENT_STORAGE_COLLECT_EVENT.ordinal(), 500);
    }

    // The queue is emptied on the caller's thread right away. The fallback map and the database
    // file are wiped later, when the worker handles the posted message.
    @Override
    public final void clearEvents() {
        eventBuffer.clear();
        storageDispatcher.getDispatcher().sendMessage(MessageBusUtils.createOneArg(BusMessageType.EVENT_STORAGE_CLEAR, null));
    }

    // Statements are dropped before closing because they are bound to the closing connection. A
    // later get*Database call reopens it, and getOrCreateStatement recompiles against the new one.
    private void closeConnection() {
        for (int i = 0; i < statements.length; i++) {
            statements[i] = null;
        }
        eventsDb.close();
    }

    // Closes the helper before removing the file by name and clears the statement cache for the
    // same reason as closeConnection. Callers keep using the helper, which creates a new file on
    // its next open.
    private void deleteDatabase() {
        FileLog.d(TAG, "delete database started");
        for (int i = 0; i < statements.length; i++) {
            statements[i] = null;
        }
        eventsDb.close();
        boolean deleted = context.deleteDatabase("collected_events.db");
        if (!deleted) {
            FileLog.e(TAG, "failed to delete database");
        }
        FileLog.d(TAG, "database has been dropped successfully");
    }

    // Asks for a count only. On the worker, the listener receives the total and an empty list.
    @Override
    public final void loadEvents(@NonNull final EventsListener listener) {
        Message message = MessageBusUtils.createOneArg(BusMessageType.EVENT_STORAGE_QUERY_TEMP_EVENTS_COUNT, listener);
        storageDispatcher.getDispatcher().sendMessage(message);
    }

    // Requests a page of at most limit temp events. lastPack is the previous page, which is
    // returned again when nothing newer has been stored. The listener runs on the worker.
    @Override
    public final void loadEventsByType(final int limit, @Nullable final List<Event> lastPack, @NonNull final EventsListener listener) {
        Message message = MessageBusUtils.createMultipleArgs(
                BusMessageType.EVENT_STORAGE_QUERY_TEMP_EVENTS, limit, lastPack, listener
        );
        storageDispatcher.getDispatcher().sendMessage(message);
    }

    // Flushes the queue first so that pending events are counted. If the database fails and memory
    // holds events, the memory count is reported instead of an error. A corrupt or unopenable file
    // is deleted.
    private void selectTempEventsCount(@NonNull EventsListener listener) {
        flushEventBuffer();
        FileLog.v(TAG, "query temp events count");
        Exception error = null;
        try {
            long start = System.nanoTime();
            SQLiteDatabase eventsDb = this.eventsDb.getReadableDatabase();
            SQLiteStatement countStatement = getOrCreateStatement(eventsDb, EventDbHelper.SqlStatement.SELECT_TEMP_EVENT_COUNT_STATEMENT);
            countStatement.clearBindings();
            // Table rows plus fallback entries. For example, 12 rows and 3 merged memory entries
            // report 15.
            long count = countStatement.simpleQueryForLong() + fallbackEventBuffer.events.size();
            if (config.isDebugMode()) {
                FileLog.d(TAG, "query [%s] time: %d", "query temp events",
                        TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start));
            }
            FileLog.v(TAG, "temp events count = %d", count);
            listener.onCompleted(count, Collections.<Event>emptyList());
        } catch (SQLiteDatabaseCorruptException | SQLiteCantOpenDatabaseException e) {
            deleteDatabase();
            error = e;
        } catch (Throwable t) {
            error = new Exception(t);
        }
        if (error != null) {
            if (fallbackEventBuffer.events.isEmpty()) {
                listener.onError(error);
            } else {
                listener.onCompleted(fallbackEventBuffer.events.size(), Collections.<Event>emptyList());
            }
            FileLog.e(TAG, "failed to query temp events count", error);
        }
    }

    // Pages through temp events. If the previous page's last temp id is still the table's maximum
    // id, that page is returned unchanged. Otherwise up to limit rows are read, the last row is
    // marked in the table as an interval end, and any remaining room is filled from memory. Errors
    // fall back to memory when it holds events.
    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    private void selectTempEvents(int limit, @Nullable List<Event> lastPack, EventsListener listener) {
        flushEventBuffer();
        FileLog.v(TAG, "query temp events (limit = %d)", limit);
        Cursor cursor = null;
        Exception error = null;
        try {
            SQLiteDatabase eventsDb = this.eventsDb.getWritableDatabase();
            Long last, first;
            if (lastPack != null) {
                // Only the first temp id of the first and last events is used. An empty lastPack
                // fails here and takes the error path.
                Event firstEvent = lastPack.get(0);
                first = firstEvent.tempIds != null && !firstEvent.tempIds.isEmpty() ? firstEvent.tempIds.peekFirst() : null;
                Event lastEvent = lastPack.get(lastPack.size() - 1);
                last = lastEvent.tempIds != null && !lastEvent.tempIds.isEmpty() ? lastEvent.tempIds.peekFirst() : null;
            } else {
                first = last = null;
            }
            if (last != null) {
                long start = System.nanoTime();
                SQLiteStatement selectMaxIdStatement = getOrCreateStatement(eventsDb, EventDbHelper.SqlStatement.SELECT_MAX_ID_STATEMENT);
                selectMaxIdStatement.clearBindings();
                long currentLast = selectMaxIdStatement.simpleQueryForLong();
                if (config.isDebugMode()) {
                    FileLog.d(TAG, "query [%s] time: %d", "query max temp event id",
                            TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start));
                }
                // The Long unboxes for the comparison. For example, if the last page ended at id
                // 42 and the maximum is still 42, the same page is returned; a maximum of 45
                // triggers a new query.
                if (currentLast == last) {
                    FileLog.v(TAG, "event range boarders (%d, %d) are still in temp db", first, last);
                    listener.onCompleted(lastPack.size(), lastPack);
                    return;
                } else {
                    FileLog.d(TAG, "event range boarders (%d, %d) are not valid now", first, last);
                }
            }
            long start = System.nanoTime();
            cursor = eventsDb.rawQuery(EventDbHelper.selectTempEvents(limit), null);
            LinkedList<Event> events = new LinkedList<>();
            if (cursor.moveToFirst()) {
                do {
                    events.add(Event.fromCursor(cursor));
                } while (cursor.moveToNext());
            }
            try {
                if (!events.isEmpty()) {
                    Event event = events.getLast();
                    // Marks only the last row of the page. Exactly one row must change, or
                    // IllegalStateException takes the general error path. The in-memory event gets
                    // intervalEnd only after the update succeeded.
                    SQLiteStatement markAsIntervalEndStatement = getOrCreateStatement(eventsDb, EventDbHelper.SqlStatement.MARK_INTERVAL_END_STATEMENT);
                    markAsIntervalEndStatement.clearBindings();
                    Long markTempId = event.tempIds != null && !event.tempIds.isEmpty() ? event.tempIds.peekFirst() : null;
                    if (markTempId == null) {
                        throw new IllegalStateException("Temp id must be not null");
                    }
                    markAsIntervalEndStatement.bindLong(1, markTempId);
                    int actualCount = markAsIntervalEndStatement.executeUpdateDelete();
                    if (actualCount == 1) {
                        event.intervalEnd = true;
                    } else {
                        throw new IllegalStateException("Can't mark last event as an interval end");
                    }
                }
            } catch (SQLiteFullException | SQLiteDiskIOException e) {
                // A full or failing disk while marking is only logged. The page is still returned,
                // but its last event has no interval-end flag.
                FileLog.e(TAG, e, "Failed to mark event as an interval end");
            }
            // Memory tops up a short page. For example, with limit 100 and 80 rows, at most 20
            // fallback events are added.
            if (events.size() < limit && !fallbackEventBuffer.events.isEmpty()) {
                events.addAll(fallbackEventBuffer.takeEarliest(limit - events.size()));
            }
            if (config.isDebugMode()) {
                FileLog.d(TAG, "query [%s] time: %d", "select temp events",
                        TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start));
            }
            traceSelectedEvents(events);
            listener.onCompleted(events.size(), events);
        } catch (SQLiteDatabaseCorruptException | SQLiteCantOpenDatabaseException e) {
            error = e;
            deleteDatabase();
        } catch (Throwable t) {
            error = new Exception(t);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // The error path ignores rows already read. When memory holds events, the listener gets up
        // to limit of them instead of the error.
        if (error != null) {
            if (fallbackEventBuffer.events.isEmpty()) {
                listener.onError(error);
            } else {
                List<Event> fallbackEvents = fallbackEventBuffer.takeEarliest(limit);
                listener.onCompleted(fallbackEvents.size(), fallbackEvents);
            }
            FileLog.e(TAG, "failed to query temp events", error);
        }
    }

    private void traceSelectedEvents(LinkedList<Event> events) {
        if (config.isDebugMode()) {
            for (Event event : events) {
                if (Event.hasFlagTwo(event.flags)) {
                    FileLog.v(TAG, "selected temp property %s", event);
                } else {
                    FileLog.v(TAG, "selected temp event %s", event);
                }
            }
        }
    }

    // Queues a permanent-table query. The listener is called on the worker.
    @Override
    public final void loadEventsBySession(@Nullable String sessionId, @Nullable String period, @NonNull EventsListener listener) {
        Message message = MessageBusUtils.createMultipleArgs(BusMessageType.EVENT_STORAGE_QUERY_PERM_EVENTS, sessionId, period, listener);
        storageDispatcher.getDispatcher().sendMessage(message);
    }

    // Reads permanent rows for the session and period, without flushing the queue first. The
    // events are handed to the listener as they are read and are not recycled here. Any failure
    // goes to onError, and no database file is deleted on this path.
    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    private void selectPermEvents(@NonNull String sessionId, @Nullable String period, @NonNull EventsListener listener) {
        FileLog.v(TAG, "query perm events (%s, %s)", sessionId, period);
        Cursor cursor = null;
        try {
            long start = System.nanoTime();
            SQLiteDatabase eventsDb;
            eventsDb = this.eventsDb.getReadableDatabase();
            cursor = eventsDb.rawQuery(EventDbHelper.selectPermEvents(sessionId, period), null);
            List<Event> events = new LinkedList<>();
            if (cursor.moveToFirst()) {
                do {
                    Event event = Event.fromCursorBasic(cursor);
                    events.add(event);
                } while (cursor.moveToNext());
            }
            if (config.isDebugMode()) {
                for (Event event : events) {
                    FileLog.v(TAG, "perm event %s", event);
                }
            }
            // The listener runs before the timing log, so the logged time includes the listener's
            // own work.
            listener.onCompleted(events.size(), events);
            if (config.isDebugMode()) {
                FileLog.d(TAG, "query [%s] time: %d", "select perm events",
                        TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start));
            }
        } catch (Exception e) {
            listener.onError(e);
            FileLog.e(TAG, "failed to query perm events", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    // Must be called once so that reset and shutdown from the bus reach the worker. The anonymous
    // handler hands each message to the dispatcher with postAndWait, and handleMessage then
    // dispatches it by type.
    @Override
    public void initialize() {
        bus.register(Arrays.asList(BusMessageType.API_RESET, BusMessageType.API_SHUTDOWN), new MessageHandler() {
            @Override
            public boolean handleMessage(@NonNull Message message) {
                BusMessageType type = MessageBusUtils.getType(message, TAG);
                switch (type) {
                    case API_RESET:
                    case API_SHUTDOWN:
                    case API_STOP:
                        storageDispatcher.getDispatcher().postAndWait(message);
                        return true;
                    default:
                        return false;
                }
            }
        });
    }

    // Given to the worker dispatcher at construction. On a crash it drops the cached statements
    // and closes the helper before delegating.
    final class UncaughtHandler implements Thread.UncaughtExceptionHandler {

        private final Thread.UncaughtExceptionHandler defaultHandler;

        private UncaughtHandler(@NonNull Thread.UncaughtExceptionHandler defaultHandler) {
            this.defaultHandler = defaultHandler;
        }

        @Override
        public void uncaughtException(Thread thread, Throwable throwable) {
            FileLog.e(TAG, throwable, "Db fatal error in thread: %s", thread);
            try {
                // close the database before passing the error to the default handler
                for (int i = 0; i < statements.length; i++) {
                    statements[i] = null;
                }
                eventsDb.close();
            } catch (Throwable t) {
                FileLog.e(TAG, "Failed to proceed emergency db close");
            }
            // Any failure while closing is only logged, so the default handler always receives the
            // original throwable.
            defaultHandler.uncaughtException(thread, throwable);
        }
    }
}
