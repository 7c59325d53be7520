/*
 * Stores analytics events on one worker thread. The add methods put events in a concurrent queue
 * and restart a delayed collect message. The query and save methods post messages that
 * handleMessage then runs on the worker. Collecting merges equal events in memory and inserts them
 * into a temp table in one transaction; after a write error, or while earlier events are still
 * held there, the events go to an in-memory fallback buffer instead. Saving deletes the given temp
 * rows and writes them to a perm table in the same transaction, then trims the perm table to 1000
 * rows until one such check succeeds. Compiled statements are cached per type until closeDb clears
 * them, and an idle timer closes the connection five minutes after the last message.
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
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import eventstorage.RecentEventSelector;

import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.notify.core.api.ApplicationModule;
import ru.pelraro.notify.core.api.ComponentDispatcher;
import ru.pelraro.notify.core.utils.FileLog;
import ru.pelraro.notify.core.utils.components.BusMessageType;
import ru.pelraro.notify.core.utils.components.MessageBus;
import ru.pelraro.notify.core.utils.components.MessageBusUtils;
import ru.pelraro.notify.core.utils.components.MessageHandler;

/**
 * Хранилище событий
 * <p/>
 * Ответственно за запись / загрузку / удаление событий из базы данных
 */
public class EventStorageImpl
    implements MessageHandler, EventStorage {

    /**
     * Log tag for every message of this class, also passed to MessageBusUtils.getType when a
     * message type is read.
     */
    private static final String TAG = "EventStorage";

    /**
     * Idle limit before the worker closes the database. handleMessage pushes this timeout back on
     * every message it runs, so the connection closes only after 5 * 60 * 1000 = 300000 ms with no
     * storage message at all.
     */
    private static final int STORAGE_CONNECTION_TIMEOUT_MS = 5 * 60 * 1000;
    /**
     * Debounce for collecting. Each add call removes the pending collect message and queues a new
     * one, so adds at 0, 200 and 400 ms lead to a single collectEvents run at about 900 ms.
     */
    private static final int COLLECT_DELAY_MS = 500;

    @NonNull
    public final Context context;
    /**
     * Worker that owns all database and fallback-buffer work. handleMessage re-sends any message
     * that arrives on another thread to this dispatcher, so that work runs on one thread, one
     * message at a time.
     */
    @NonNull
    public final ComponentDispatcher storageDispatcher;
    /**
     * The handle is opened on demand by getReadableDatabase and getWritableDatabase. closeDb
     * closes it, and the next get call opens it again.
     */
    @NonNull
    public final SQLiteOpenHelper eventsDb;
    /**
     * Events added from any thread wait here until collectEvents drains them on the worker. flush
     * and API_RESET empty it without writing anything.
     */
    @NonNull
    public final ConcurrentLinkedQueue<Event> eventBuffer = new ConcurrentLinkedQueue<>();
    /**
     * Compiled statements indexed by StatementType ordinal and filled by getStatement. They are
     * tied to the open connection, so closeDb empties every slot and the next getStatement call
     * compiles again.
     */
    @NonNull
    public final SQLiteStatement[] statements = new SQLiteStatement[EventDbHelper.StatementType.values().length];
    /**
     * Lazy, so the settings object is obtained only when insertPermEvents first checks the
     * notify_save_events feature.
     */
    @NonNull
    public final Lazy<NotifyApiSettings> settings;
    /**
     * Used to post EVENT_STORAGE_EVENTS_COLLECTED after each non-empty collect, and in initialize
     * to receive reset and shutdown messages.
     */
    @NonNull
    public final MessageBus bus;

    /**
     * Set only when a perm table size check finishes without an exception. The trim to 1000 rows
     * therefore runs on REMOVE_EVENTS messages until one check succeeds, and never again for this
     * instance after that.
     */
    public boolean permEventTableSizeChecked = false;

    // Резервный кэш событий использутеся случае ошибки сохранения применяется только в рамках одной сессии
    public final RecentEventSelector fallbackEventBuffer = new RecentEventSelector();

    /**
     * Its isDebugMode flag gates the verbose logs, the query timings and the table dumps in this
     * class.
     */
    public final ApplicationModule.ApplicationStartConfig config;

    /**
     * This instance becomes the handler of the worker's messages. Uncaught exceptions on the
     * worker thread go through EmergencyCloseHandler, which closes the database before passing
     * them to the injected handler.
     */
    @Inject
    public EventStorageImpl(@NonNull Context context,
                     @NonNull SQLiteOpenHelper eventsDb,
                     @NonNull Thread.UncaughtExceptionHandler uncaughtExceptionHandler,
                     @NonNull ApplicationModule.ApplicationStartConfig config,
                     @NonNull MessageBus bus,
                     @NonNull Lazy<NotifyApiSettings> settings) {
        this.context = context;
        this.config = config;
        this.bus = bus;
        this.settings = settings;
        this.eventsDb = eventsDb;

        this.storageDispatcher = new ComponentDispatcher("lanrabex_event_storage_worker", this,
                new EmergencyCloseHandler(uncaughtExceptionHandler));
    }

    /**
     * Every storage message passes through here twice when sent from another thread: once to be
     * forwarded, and once on the worker, where it is actually handled.
     */
    @Override
    public boolean handleMessage(@NonNull final Message msg) {
        // On any other thread the message is only re-sent to the worker and reported as handled;
        // the work below runs only on the worker thread.
        if (!storageDispatcher.isCurrentThread()) {
            storageDispatcher.getDispatcher().sendMessage(msg);
            return true;
        }

        // Resets the idle timeout on each message the worker handles: the pending timeout is
        // removed and a fresh one queued. The connection therefore stays open while messages keep
        // arriving less than five minutes apart.
        storageDispatcher.getDispatcher().removeMessages(BusMessageType.EVENT_STORAGE_CONNECTION_TIMEOUT.ordinal());
        storageDispatcher.getDispatcher().sendEmptyMessageDelayed(BusMessageType.EVENT_STORAGE_CONNECTION_TIMEOUT.ordinal(),
                STORAGE_CONNECTION_TIMEOUT_MS);

        final BusMessageType type = MessageBusUtils.getType(msg, TAG,
                config.isDebugMode() ? MessageBusUtils.TraceType.EXTENDED : MessageBusUtils.TraceType.NONE);
        switch (type) {
            // Queued by the debounce in addValueEvent and addMapEvent, 500 ms after the last add.
            case EVENT_STORAGE_COLLECT_EVENT:
                collectEvents();
                return true;
            case EVENT_STORAGE_QUERY_TEMP_EVENTS:
                // Arguments are read by position in the order queryTempEventsLimited packs them:
                // the limit, the previously returned events (may be null), then the listener.
                final int tempCount = MessageBusUtils.getArg(msg, Integer.class, /*pos*/0);
                final List<Event> tempIds = MessageBusUtils.getArgList(msg, Event.class, /*pos*/1);
                final EventsListener tempListener = MessageBusUtils.getArg(msg, EventsListener.class, 2);
                selectTempEvents(tempCount, tempIds, tempListener);
                return true;
            case EVENT_STORAGE_QUERY_TEMP_EVENTS_COUNT:
                // Sent by queryTempEvents, whose only argument is the listener.
                final EventsListener tempCountListener = MessageBusUtils.getArg(msg, EventsListener.class);
                queryTempEventsCount(tempCountListener);
                return true;
            case EVENT_STORAGE_QUERY_PERM_EVENTS:
                // Key and value come from queryPermanentEvents and may be null. selectPermSql
                // builds the whole query text from them, and rawQuery binds no arguments.
                final String key = MessageBusUtils.getArg(msg, String.class, /*pos*/0);
                final String value = MessageBusUtils.getArg(msg, String.class, /*pos*/1);
                final EventsListener permListener = MessageBusUtils.getArg(msg, EventsListener.class, 2);
                FileLog.v(TAG, "query perm events (%s, %s)", key, value);
                Cursor cursor = null;
                try {
                    final long timeStart = System.nanoTime();
                    final SQLiteDatabase database = eventsDb.getReadableDatabase();
                    cursor = database.rawQuery(EventDbHelper.selectPermSql(key, value), null);
                    final LinkedList<Event> events = new LinkedList<>();
                    // Each row becomes an Event. An empty result still reaches onCompleted, with
                    // size 0 and an empty list.
                    if (cursor.moveToFirst()) {
                        do {
                            events.add(Event.createFromPermCursor(cursor));
                        } while (cursor.moveToNext());
                    }
                    if (config.isDebugMode()) {
                        for (final Event event : events) {
                            FileLog.v(TAG, "perm event %s", event);
                        }
                    }
                    // The listener runs on the worker thread. The timing is logged after the
                    // callback, so it includes the listener's own work.
                    permListener.onCompleted(events.size(), events);
                    traceQueryTime("select perm events", timeStart);
                } catch (final Exception e) {
                    permListener.onError(e);
                    FileLog.e(TAG, "failed to query perm events", e);
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                return true;
            case EVENT_STORAGE_REMOVE_EVENTS:
                // Sent by saveEvents. The listed events leave temp storage and are written to the
                // perm table. An empty list does nothing, and the perm size check below is also
                // skipped.
                final List<Event> leftEvents = MessageBusUtils.getArgList(msg, Event.class);
                FileLog.v(TAG, "remove tmp events (size = %d)", leftEvents.size());
                if (leftEvents.isEmpty()) {
                    return true;
                }
                // Events held only in the fallback buffer are removed from memory here and are not
                // written to the perm table. Only events that have temp ids, or that were not
                // found in memory, go on to the database. If none remain, no database work happens
                // at all.
                final List<Event> fallbackLeftEvents = removeFallbackEvents(leftEvents);
                if (fallbackLeftEvents.isEmpty()) {
                    FileLog.d(TAG, "No storage events to remove, in memory temp count: %d",
                            fallbackEventBuffer.events.size());
                    return true;
                }

                final long timeStart = System.nanoTime();
                SQLiteDatabase database = null;
                // Holds the failure of the transaction. A failure in endTransaction overwrites any
                // earlier one.
                Exception exception = null;
                try {
                    // The TreeSet sorts the ids and drops duplicates, so first() and last() are
                    // the bounds of the range.
                    final TreeSet<Long> tempIdsSet = new TreeSet<>();
                    // checkTempIdRange throws when an event has no temp ids. That
                    // IllegalStateException is caught below as a Throwable and wrapped, and no row
                    // is deleted.
                    final boolean isRangeValid = checkTempIdRange(fallbackLeftEvents, tempIdsSet);
                    FileLog.v(TAG, "remove tmp events (has range = %s)", isRangeValid);
                    database = eventsDb.getWritableDatabase();
                    // Deleting the temp rows and inserting the perm rows share one transaction. If
                    // either step fails, both roll back and the temp rows stay in place for a
                    // later attempt.
                    database.beginTransaction();
                    SQLiteStatement statement;
                    // Example: ids {4, 5, 7} are not contiguous, so three single-row deletes run.
                    // Each must remove exactly one row, or the whole transaction is abandoned.
                    if (!isRangeValid) {  // ids are not contiguous; delete one by one
                        for (final Long id : tempIdsSet) {
                            // getStatement returns the cached statement with its bindings cleared,
                            // so fetching it inside the loop gives a clean statement for each id.
                            statement = getStatement(database, EventDbHelper.StatementType.DELETE_TEMP_EVENT_STATEMENT);
                            statement.bindLong(1, id);
                            if (statement.executeUpdateDelete() != 1L) {
                                throw new IllegalStateException("Failed to delete event");
                            }
                        }
                    } else {  // contiguous ids; delete by range
                        // Example: ids {4, 5, 6} give one delete bounded by 4 and 6 that must
                        // report exactly 3 rows. Any other count, such as 2 when a row is already
                        // gone, throws and rolls back.
                        statement = getStatement(database, EventDbHelper.StatementType.DELETE_TEMP_EVENT_RANGE_STATEMENT);
                        statement.bindLong(1, tempIdsSet.first());
                        statement.bindLong(2, tempIdsSet.last());
                        final long count = statement.executeUpdateDelete();
                        if (count != tempIdsSet.size()) {
                            FileLog.e(TAG, String.format(Locale.US, "Failed to delete ranged events (expected: %d, actual: %d)", tempIdsSet.size(), count));
                            throw new IllegalStateException("Failed to delete ranged events");
                        }
                    }

                    // insertPermEvents catches SQLiteFullException itself and then deletes all
                    // perm rows. A full disk during the insert therefore does not by itself abort
                    // this transaction.
                    insertPermEvents(database, fallbackLeftEvents);

                    // Marked successful only after both steps. The endTransaction in finally then
                    // commits; without this mark it would roll back.
                    database.setTransactionSuccessful();
                    traceQueryTime("remove temp events", timeStart);
                    // The events are handed to Event.recycle only after the transaction was marked
                    // successful; on failure they are left as they are.
                    Event.recycle(null, fallbackLeftEvents);
                } catch (final SQLException e) {
                    exception = e;
                } catch (final Throwable e) {
                    exception = new Exception(e);
                } finally {
                    try {
                        // Ends the transaction whenever one is still open, committing if it was
                        // marked successful and rolling back otherwise. The null check covers a
                        // failure in getWritableDatabase.
                        if (database != null && database.inTransaction()) {
                            database.endTransaction();
                        }
                    } catch (final SQLException e) {
                        exception = e;
                    }
                    if (exception != null) {
                        FileLog.e(TAG, "Failed to remove temp events", exception);
                        // A corrupt or unopenable database causes the whole file to be deleted,
                        // temp and perm rows included.
                        if (exception instanceof SQLiteDatabaseCorruptException ||
                                exception instanceof SQLiteCantOpenDatabaseException) {
                            deleteDatabaseFile();
                        }
                        // When the database is full, every perm row is deleted to free space. The
                        // handle may be null here, and deleteAllPermEvents then returns at once.
                        if (exception instanceof SQLiteFullException) {
                            deleteAllPermEvents(database);
                        }
                    }
                }
                // Runs after the remove attempt, whether or not that attempt succeeded.
                if (!permEventTableSizeChecked) {
                    FileLog.v(TAG, "check perm table size");
                    final long timeStartPermCheck = System.nanoTime();
                    SQLiteDatabase permDatabase = null;
                    boolean isInTransaction = false;
                    try {
                        permDatabase = eventsDb.getWritableDatabase();
                        final SQLiteStatement selectPermCount = getStatement(permDatabase,
                                EventDbHelper.StatementType.SELECT_PERM_EVENT_COUNT_STATEMENT);
                        final long actualCount = selectPermCount.simpleQueryForLong();
                        FileLog.v(TAG, "perm events count = %d", actualCount);
                        // Example: 1250 perm rows give deleteCount 250, which is bound into the
                        // statement built from deleteOldestPermSql. With 1000 rows or fewer,
                        // nothing is deleted and no transaction starts.
                        final long deleteCount = actualCount - 1000L;
                        if (deleteCount > 0) {
                            isInTransaction = true;
                            permDatabase.beginTransaction();
                            final SQLiteStatement deletePermExceed = getStatement(permDatabase,
                                    EventDbHelper.StatementType.DELETE_PERM_EVENT_STATEMENT);
                            deletePermExceed.bindLong(1, deleteCount);
                            final long actualDeleteCount = deletePermExceed.executeUpdateDelete();
                            // A count mismatch is only logged. The transaction is still marked
                            // successful and commits.
                            if (actualDeleteCount != deleteCount) {
                                FileLog.e(TAG, "failed to remove extra perm events");
                            } else {
                                FileLog.v(TAG, "perm events deleted count = %d", actualDeleteCount);
                            }
                            permDatabase.setTransactionSuccessful();
                        }
                        traceQueryTime("check perm table size", timeStartPermCheck);
                        // The flag is set even when nothing needed deleting, so the count query
                        // stops after the first check that succeeds.
                        permEventTableSizeChecked = true;
                    } catch (final Throwable e) {
                        // Any failure leaves the flag false, so the check repeats on the next
                        // REMOVE_EVENTS message.
                        FileLog.e(TAG, "Failed to check perm events table size", e);
                    } finally {
                        try {
                            // isInTransaction ensures endTransaction runs only when this block
                            // itself began a transaction.
                            if (isInTransaction && (permDatabase != null && permDatabase.inTransaction())) {
                                permDatabase.endTransaction();
                            }
                        } catch (final SQLException e) {
                            FileLog.e(TAG, "Failed to check perm events table size (trx)", e);
                        }
                    }
                }

                // Debug-only dump. When the writable database was never obtained, database is null
                // and traceTempEvents returns at once.
                traceTempEvents(database);

                // Debug dump of the perm table. It reads every row ordered by timestamp, groups
                // rows by unique key to count distinct keys, and logs the total, the key count and
                // the first and last timestamps. A LIMIT of Integer.MAX_VALUE sets no practical
                // bound.
                if (config.isDebugMode() && database != null) {
                    cursor = null;
                    final int limit = Integer.MAX_VALUE;
                    try {
                        cursor = database.rawQuery(String.format(Locale.US, "SELECT * FROM %s ORDER BY %s ASC LIMIT %d",
                                "perm_events", "timestamp", limit), null);
                        final Map<String, LinkedList<Event>> dbEventsMap =
                                new HashMap<>();
                        final LinkedList<Event> dbEvents = new LinkedList<>();
                        // The dates are formatted only inside this branch, because getFirst and
                        // getLast would throw NoSuchElementException on an empty list.
                        if (cursor.moveToFirst()) {
                            do {
                                final Event event = Event.createFromPermCursor(cursor);
                                LinkedList<Event> linkedList = dbEventsMap.get(event.getUniqueKey());
                                if (linkedList == null) {
                                    linkedList = new LinkedList<>();
                                    dbEventsMap.put(event.getUniqueKey(), linkedList);
                                }
                                linkedList.add(event);
                                dbEvents.add(event);
                            } while (cursor.moveToNext());

                            final Calendar cal = Calendar.getInstance(Locale.ENGLISH);
                            cal.setTimeInMillis(dbEvents.getFirst().getTimestamp());
                            final String firstDateString = DateFormat.format("dd-MM-yyyy hh:mm:ss:sss", cal).toString();
                            cal.setTimeInMillis(dbEvents.getLast().getTimestamp());
                            final String endDateString = DateFormat.format("dd-MM-yyyy hh:mm:ss:sss", cal).toString();

                            FileLog.v(TAG, "events in perm db count: %d\nevent categories in perm db count: %d" +
                                            "\nfrom %s(%d) to %s(%d)",
                                    dbEvents.size(), dbEventsMap.size(),
                                    firstDateString, dbEvents.getFirst().getTimestamp(),
                                    endDateString, dbEvents.getLast().getTimestamp());
                        }
                        // Every event built for the dump is handed to Event.recycle, including
                        // when the list is empty.
                        Event.recycle(null, dbEvents);
                    } catch (final Throwable e) {
                        FileLog.e(TAG, "failed to read perm events for tracing", e);
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }
                return true;
            case EVENT_STORAGE_CLEAR:
                // Drops the fallback buffer and deletes the whole database file.
                // deleteDatabaseFile also clears the statement cache through closeDb.
                fallbackEventBuffer.events.clear();
                deleteDatabaseFile();
                return true;
            case EVENT_STORAGE_CONNECTION_TIMEOUT:
                FileLog.d(TAG, "Close connection after timeout");
                // The timeout that the top of this method just re-armed for this same message is
                // removed here, so closing does not queue another close. The next database call
                // reopens the connection through the helper.
                storageDispatcher.getDispatcher().removeMessages(type.ordinal());
                closeDb();
                return true;
            case API_STOP:
                FileLog.d(TAG, "Close connection and stop dispatcher");
                // The connection is closed before the dispatcher stops, so no statement or handle
                // stays open on a stopped worker.
                closeDb();
                storageDispatcher.stop();
                return true;
            case API_RESET:
                // Drops the events not yet collected and queues a CLEAR message. The fallback
                // buffer and the database file are then erased after any messages already queued
                // ahead of it.
                eventBuffer.clear();
                storageDispatcher.getDispatcher().sendMessage(
                        MessageBusUtils.createOneArg(BusMessageType.EVENT_STORAGE_CLEAR, null));
                return true;
            case API_SHUTDOWN:
                storageDispatcher.shutdown();
                return true;
            // Any type not listed above is rejected with IllegalArgumentException.
            default:
                throw new IllegalArgumentException("EventStorage is not implemented");
        }
    }

    /**
     * May be called from any thread. The value is converted by createEvent, the event is queued,
     * and the 500 ms collect timer restarts so that a burst of events is written in one batch.
     */
    @Override
    public void addValueEvent(@NonNull final String key,
                              @Nullable final Object value,
                              @Nullable final Map<String, String> userFields,
                              @NonNull final String sessionId,
                              @Nullable final String notificationNeededResourcesTag,
                              final int internalFlags,
                              final long timestamp) {
        final Event event = createEvent(key, value, userFields, sessionId, notificationNeededResourcesTag, internalFlags, timestamp);
        eventBuffer.offer(event);
        // Removing the pending collect message before queuing a new one keeps at most one collect
        // of this kind waiting.
        storageDispatcher.getDispatcher().removeMessages(BusMessageType.EVENT_STORAGE_COLLECT_EVENT.ordinal());
        storageDispatcher.getDispatcher().sendEmptyMessageDelayed(BusMessageType.EVENT_STORAGE_COLLECT_EVENT.ordinal(),
                COLLECT_DELAY_MS);
    }

    @Override
    public void saveEvents(@NonNull final List<Event> events) {
        // The events are handled later on the worker as a REMOVE_EVENTS message. Their temp rows
        // are deleted and written to the perm table, and no result is reported back to the caller.
        final Message message = MessageBusUtils.createOneArg(BusMessageType.EVENT_STORAGE_REMOVE_EVENTS, events);
        storageDispatcher.getDispatcher().sendMessage(message);
    }

    /**
     * Creates one event per map entry. Every event gets the same session, tag, flags and
     * timestamp, and none has user fields. The collect timer restarts once, after all entries are
     * queued. An empty map queues nothing but still restarts the timer.
     */
    @Override
    public void addMapEvent(@NonNull Map<String, Object> keyValue,
                            @NonNull final String sessionId,
                            @Nullable final String notificationNeededResourcesTag,
                            final int internalFlags,
                            final long timestamp) {
        for (final Map.Entry<String, Object> entry : keyValue.entrySet()) {
            final Event event = createEvent(
                    entry.getKey(),
                    entry.getValue(),
                    /*userFields*/null,
                    sessionId,
                    notificationNeededResourcesTag,
                    internalFlags,
                    timestamp);
            eventBuffer.offer(event);
        }
        storageDispatcher.getDispatcher().removeMessages(BusMessageType.EVENT_STORAGE_COLLECT_EVENT.ordinal());
        storageDispatcher.getDispatcher().sendEmptyMessageDelayed(BusMessageType.EVENT_STORAGE_COLLECT_EVENT.ordinal(),
                COLLECT_DELAY_MS);
    }

    @Override
    public void flush() {
        // Same effect as API_RESET, started from the caller's thread: pending events are dropped,
        // and the worker later erases the fallback buffer and the database file.
        eventBuffer.clear();
        storageDispatcher.getDispatcher().sendMessage(
                MessageBusUtils.createOneArg(BusMessageType.EVENT_STORAGE_CLEAR, null));
    }

    /**
     * Picks the kind of event for a value. A null value or a property change goes straight to
     * createValueEvent with the raw value. A String becomes a value event, and a Long or an
     * Integer (widened to long) becomes a number event. An int[], long[] or String[] becomes a
     * value event holding its Arrays.toString text, so int[]{1, 2} is stored as "[1, 2]". Any
     * other type is passed unchanged to createValueEvent.
     */
    @NonNull
    public final Event createEvent(@NonNull final String key,
                              @Nullable final Object value,
                              @Nullable final Map<String, String> userFields,
                              @NonNull final String sessionId,
                              @Nullable final String notificationNeededResourcesTag,
                              final int internalFlags,
                              final long timestamp) {
        Long longValue = null;
        if (value != null &&
                !Event.isPropertyChange(internalFlags)) {
            if (value instanceof String) {
                return Event.createValueEvent(key, value, userFields, sessionId, notificationNeededResourcesTag, internalFlags, timestamp);
            } else if (value instanceof Long) {
                longValue = (Long) value;
            } else if (value instanceof Integer) {
                longValue = (long) ((Integer) value);
            }
            // пока только для чисел
            if (longValue != null) {
                return Event.createNumberEvent(key, longValue, userFields, sessionId, notificationNeededResourcesTag, internalFlags, timestamp);
            } else {
                // Arrays of other component types, such as double[] or Object[], match no branch
                // and fall through to the generic createValueEvent call at the end.
                Class<?> valueClass = value.getClass();
                if (valueClass.isArray()) {
                    final Class<?> componentType = valueClass.getComponentType();
                    if (componentType == int.class) {
                        final int[] intArray = (int[]) value;
                        return Event.createValueEvent(key, Arrays.toString(intArray), userFields, sessionId, notificationNeededResourcesTag, internalFlags, timestamp);
                    } else if (componentType == long.class) {
                        final long[] longArray = (long[]) value;
                        return Event.createValueEvent(key, Arrays.toString(longArray), userFields, sessionId, notificationNeededResourcesTag, internalFlags, timestamp);
                    } else if (componentType == String.class) {
                        final String[] stringArray = (String[]) value;
                        return Event.createValueEvent(key, Arrays.toString(stringArray), userFields, sessionId, notificationNeededResourcesTag, internalFlags, timestamp);
                    }
                }
            }
        }
        return Event.createValueEvent(key, value, userFields, sessionId, notificationNeededResourcesTag, internalFlags, timestamp);
    }

    /**
     * Перед запросом событий из БД, собирает все накопившиеся события из {@link #eventBuffer}
     * и объединяет их в единые события
     * <p/>
     * Сначала происходит объединение событий в памяти (см. {@link Event#join(Event)}),
     * а уже потом вся пачка событий вставляется за одну транзакцию во временное хранилище событий
     */
    public final void collectEvents() {
        // Each map entry has the same event as both key and value, so lookups use Event equality
        // and the stored instance can be joined into.
        Event event;
        Map<Event, Event> joinedEvents = null;
        while ((event = eventBuffer.poll()) != null) {
            // The map is created only when at least one event is polled. It stays null for an
            // empty queue, and the method then returns without posting anything.
            if (joinedEvents == null) {
                joinedEvents = new HashMap<>();
            }
            // Example: three equal events leave one map entry. The second and third are joined
            // into the first and recycled, and the entry's count then covers all three.
            final Event exist = joinedEvents.get(event);
            if (exist != null) {
                exist.join(event);
                Event.recycle(event, null);
            } else {
                joinedEvents.put(event, event);
            }
        }
        if (joinedEvents == null) {
            return;
        }

        FileLog.v(TAG, "collect events (count = %d)", joinedEvents.size());
        int count = 0;
        Exception exception = null;
        SQLiteDatabase database = null;
        // While the fallback buffer holds anything, new events skip the database and are merged
        // into memory. This lasts until REMOVE_EVENTS or CLEAR empties the buffer.
        if (fallbackEventBuffer.events.isEmpty()) {
            try {
                final long timeStart = System.nanoTime();
                database = eventsDb.getWritableDatabase();
                database.beginTransaction();
                for (final Map.Entry<Event, Event> entry : joinedEvents.entrySet()) {
                    final Event currentEvent = entry.getValue();
                    // Adds each merged event's count, so the total is the number of raw events
                    // added, not the number of map entries.
                    count += currentEvent.getCount();
                    if (config.isDebugMode()) {
                        if (Event.isPropertyChange(currentEvent.getInternalFlags())) {
                            FileLog.v(TAG, "collect property: %s", currentEvent);
                        } else {
                            FileLog.v(TAG, "collect event: %s", currentEvent);
                        }
                    }
                    // All inserts share one transaction. One failing insert rolls back the whole
                    // batch, and the whole batch then moves to the fallback buffer.
                    insertTempEvent(database, currentEvent);
                }
                database.setTransactionSuccessful();
                traceQueryTime("insert temp events", timeStart);
            } catch (final SQLException e) {
                exception = e;
            } catch (final Throwable e) {
                exception = new Exception(e);
            } finally {
                try {
                    if (database != null && database.inTransaction()) {
                        database.endTransaction();
                    }
                } catch (final SQLException e) {
                    exception = e;
                }
            }

            // The events are recycled only after a commit, because on failure the same instances
            // are kept in the fallback buffer.
            if (exception == null) {
                Event.recycle(null, joinedEvents.values());
                // всё прошло без исключения, можно чистить события перед очередным запросом
            } else {
                // Database write exception. Save events in memory buffer
                FileLog.e(TAG, "Failed to collect events", exception);
                if (exception instanceof SQLiteDatabaseCorruptException ||
                        exception instanceof SQLiteCantOpenDatabaseException) {
                    deleteDatabaseFile();
                }
                // addToFallbackBuffer returns a fresh total, so the posted count covers every
                // merged event even when the insert loop failed partway.
                count = addToFallbackBuffer(joinedEvents);
            }
            traceTempEvents(database);
        } else {
            count = addToFallbackBuffer(joinedEvents);
        }

        // Posted after every non-empty collect with the raw event count, whether the events
        // reached the database or memory.
        bus.post(MessageBusUtils.createOneArg(BusMessageType.EVENT_STORAGE_EVENTS_COLLECTED, count));
    }

    /**
     * Merges events into the fallback map, joining each into an equal entry if one exists, and
     * returns the sum of their counts. An event that carries temp ids is rejected with
     * IllegalStateException.
     */
    public final int addToFallbackBuffer(@NonNull final Map<Event, Event> joinedEvents) {
        int count = 0;
        for (final Map.Entry<Event, Event> entry : joinedEvents.entrySet()) {
            final Event currentEvent = entry.getValue();
            count += currentEvent.getCount();
            final LinkedList<Long> tempIds = currentEvent.tempIds;
            if (tempIds != null && tempIds.size() > 0) {
                throw new IllegalStateException("Can't insert events from the storage");
            }
            final Event exist = fallbackEventBuffer.events.get(currentEvent);
            if (exist != null) {
                exist.join(currentEvent);
            } else {
                fallbackEventBuffer.events.put(currentEvent, currentEvent);
            }
        }
        FileLog.d(TAG, "In memory events count: %d, collected count: %d",
                fallbackEventBuffer.events.size(), joinedEvents.size());
        return count;
    }

    /**
     * Добавить событие во временное хранилище
     *
     * @param database   активная БД
     * @param event      текущее событие
     * @throws SQLException если при вставке произошла ошибка
     */
    public final void insertTempEvent(@NonNull final SQLiteDatabase database,
                                 @NonNull final Event event) {
        // Bindings follow the placeholders of insertTempSql: session, key, storage value, sum,
        // max, min, timestamp, count and storage flags, with metadata as the optional tenth.
        final SQLiteStatement statement = getStatement(database, EventDbHelper.StatementType.INSERT_TEMP_EVENT_STATEMENT);
        statement.bindString(1, event.getSessionId());
        statement.bindString(2, event.getKey());
        if (event.getStorageValue() == null) {
            statement.bindNull(3);
        } else {
            statement.bindString(3, event.getStorageValue());
        }
        if (event.getSumLongValue() == null) {
            statement.bindNull(4);
        } else {
            statement.bindLong(4, event.getSumLongValue());
        }
        if (event.getMaxLongValue() == null) {
            statement.bindNull(5);
        } else {
            statement.bindLong(5, event.getMaxLongValue());
        }
        if (event.getMinLongValue() == null) {
            statement.bindNull(6);
        } else {
            statement.bindLong(6, event.getMinLongValue());
        }
        statement.bindLong(7, event.getTimestamp());
        statement.bindLong(8, event.getCount());
        statement.bindLong(9, event.getStorageInternalFlags());
        // When metadata is absent, parameter 10 stays unbound. clearBindings in getStatement has
        // already reset it, so it is inserted as NULL.
        if (event.getMetadata() != null) {
            statement.bindString(10, event.getMetadata());
        }
        // A failing insert throws a SQLException here, which makes collectEvents roll back the
        // whole batch.
        statement.execute();
    }

    public final void traceQueryTime(@NonNull final String command,
                                final long timeStart) {
        // Debug only. The nanoTime difference is truncated to whole milliseconds, so 2700000 ns is
        // logged as 2.
        if (config.isDebugMode()) {
            final long actionTime = System.nanoTime() - timeStart;
            final long actionTimeMs = TimeUnit.NANOSECONDS.toMillis(actionTime);
            FileLog.d(TAG, "query [%s] time: %d", command, actionTimeMs);
        }
    }

    /**
     * Записывает события в постоянное хранилище; внутренние события и события при отключенном
     * сохранении пропускаются
     *
     * @param database         активная база данных
     * @param events           события для записи
     */
    public final void insertPermEvents(@NonNull final SQLiteDatabase database,
                                  @NonNull final List<Event> events) {
        // The counters feed logInsertStats. insertTime adds up only the time spent in
        // insertOrUpdatePermEvent.
        int insertCount = 0;
        int updateCount = 0;
        int skipCount = 0;
        long insertTime = 0;
        final HashSet<Long> savedTempIds = new HashSet<>();
        try {
            for (final Event event : events) {
                // An event joined into an earlier one of the list is already counted by that one.
                if (event.getTempId() != null && savedTempIds.contains(event.getTempId())) {
                    ++skipCount;
                    continue;
                }
                // Ids are recorded before the feature and internal checks, so an event that is
                // itself skipped still marks its ids as handled for later events in the list.
                if (event.tempIds != null) {
                    savedTempIds.addAll(event.tempIds);
                }
                // The setting is read again for each event. When the feature is off, every event
                // is skipped, but the caller still deletes their temp rows.
                if (!settings.get().isFeatureEnabled("notify_save_events") || Event.isInternal(event.getInternalFlags())) {
                    ++skipCount;
                    continue;
                }
                final long insertStartTime = System.nanoTime();
                final boolean isUpdate = insertOrUpdatePermEvent(database, event);
                if (isUpdate) {
                    ++updateCount;
                } else {
                    ++insertCount;
                }
                final long insertEndTime = System.nanoTime();
                insertTime += insertEndTime - insertStartTime;
            }
            logInsertStats(insertCount, updateCount, skipCount, insertTime);
        } catch (final SQLiteFullException e) {
            FileLog.e(TAG, "Failed to insert perm events");
            deleteAllPermEvents(database);
        }
    }

    /**
     * A null handle is a no-op. The statement is compiled here and closed after use instead of
     * coming from the cache. A second SQLiteFullException is only logged; other SQL errors
     * propagate to the caller.
     */
    public final void deleteAllPermEvents(@Nullable final SQLiteDatabase database) {
        if (database == null) {
            return;
        }
        try {
            final SQLiteStatement statement = database.compileStatement(EventDbHelper.deleteAllPermSql);
            try {
                final int count = statement.executeUpdateDelete();
                FileLog.d(TAG, "All %d perm events deleted", count);
            } finally {
                statement.close();
            }
        } catch (final SQLiteFullException e) {
            FileLog.e(TAG, "Failed to delete perm events", e);
        }
    }

    /**
     * Debug only. The average covers inserts and updates; skipped events are not counted.
     */
    public final void logInsertStats(final int insertCount,
                                final int updateCount,
                                final int skipCount,
                                final long insertTime) {
        if (config.isDebugMode()) {
            // The zero check avoids division by zero. Example: 3 inserts and 1 update taking
            // 8000000 ns in total give 2000000 ns, logged as 2 ms.
            final long averageInsertingTimeNs = ((insertCount + updateCount) == 0L ?
                    /*нет вставок и обновлений*/0L :
                    insertTime / (insertCount + updateCount));
            final long averageInsertingTimeMs = TimeUnit.NANOSECONDS.toMillis(averageInsertingTimeNs);
            FileLog.v(TAG, "inserted into perm db count: %d\nupdated in perm db count: %d"
                            + "\nskipped in perm db count: %d\naverage insert/update time: %d",
                    insertCount, updateCount, skipCount, averageInsertingTimeMs);
        }
    }

    /**
     * Проверить все события на предмет целостности tempId
     *
     * @param events события, которые необходимо проверить на целостность tempId
     * @param resultSetTempIds результирующий набор с tempId
     */
    public final boolean checkTempIdRange(@NonNull final List<Event> events,
                                     @NonNull final TreeSet<Long> resultSetTempIds) {
        // Collects the temp ids of all events into the sorted set, then checks that each id is one
        // more than the one before it. An event with null tempIds throws IllegalStateException. If
        // no ids are collected at all, first() throws NoSuchElementException.
        final long timeStart = System.nanoTime();
        long previousValue;
        for (final Event event : events) {
            final LinkedList<Long> tempIds = event.tempIds;
            if (tempIds != null) {
                resultSetTempIds.addAll(tempIds);
            } else {
                throw new IllegalStateException("Temporary event must have an assigned tempId");
            }
        }
        previousValue = resultSetTempIds.first();
        boolean isRangeValid = true;
        for (final long current : resultSetTempIds) {
            // The set holds no duplicates, so this equality only matches the first element, which
            // starts out compared with itself. Example: {10, 11, 12} is a valid range, while {10,
            // 12} fails at 12.
            if (previousValue == current) {
                continue;
            }
            if (previousValue != current - 1) {
                isRangeValid = false;
                break;
            }
            previousValue = current;
        }
        traceQueryTime("check range", timeStart);
        if (config.isDebugMode()) {
            FileLog.v(TAG, "event range (%d, %d) check result: %s", resultSetTempIds.first(),
                    resultSetTempIds.last(), isRangeValid);
        }
        return isRangeValid;
    }

    /**
     * Если событие является свойством (Property) и уже есть в постоянном хранилище, обновляет его;
     * иначе записывает его. Событие, уже записанное под тем же ключом, получает прибавку счётчика
     * @param db      текущая база
     * @param event   событие
     * @return true если событие было обновлено, иначе false
     * @throws SQLException при ошибке обновления или удаления
     */
    public final boolean insertOrUpdatePermEvent(@NonNull final SQLiteDatabase db,
                                            @NonNull final Event event) throws SQLException {
        // Properties are keyed by key alone, so an update by key is tried before any insert.
        if (Event.isPropertyChange(event.getInternalFlags())) {
            try {  // try to update
                final SQLiteStatement updateStmt = getStatement(db, EventDbHelper.StatementType.UPDATE_PERM_PROPERTY_STATEMENT);
                if (event.getValue() == null) {
                    updateStmt.bindNull(1);
                } else {
                    updateStmt.bindString(1, event.getValue());
                }
                updateStmt.bindLong(2, event.getTimestamp());
                updateStmt.bindString(3, event.getKey());
                // Example: 1 row updated returns true. 0 rows means an insert and false. 3 rows
                // are all deleted by key, exactly 3 deletions are required, then one fresh row is
                // inserted and true is returned.
                final int updateCount = updateStmt.executeUpdateDelete();
                if (updateCount == 1) {  // updated; all work is done
                    return true;
                } else if (updateCount == 0) {  // no rows to update
                    insertPermEvent(db, event);
                    return false;
                }
                // count > 1; multiple rows to update (it's illegal case; need correction)

                final SQLiteStatement deleteStmt = getStatement(db, EventDbHelper.StatementType.DELETE_PERM_PROPERTY_STATEMENT);
                deleteStmt.bindString(1, event.getKey());
                final int deleteCount = deleteStmt.executeUpdateDelete();
                if (deleteCount != updateCount) { // can't delete properties
                    FileLog.e(TAG, String.format(Locale.US, "Failed to delete property (deleted count: %d, updated count: %d)",
                            deleteCount, updateCount));
                    throw new IllegalStateException("Failed to delete property");
                }
                insertPermEvent(db, event);
                return true;
            } catch (final SQLiteConstraintException e) {
                return false;
            }
        } else {
            try {
                insertPermEvent(db, event);
                return false;
            } catch (final SQLiteConstraintException e) {  // already stored; add to it
                // isLong holds only when there is no string value and all three aggregates are
                // set. Only then are sum, max and min passed to the update; otherwise just the
                // count and timestamp are.
                final boolean isLong = event.getValue() == null && event.getSumLongValue() != null
                        && event.getMaxLongValue() != null && event.getMinLongValue() != null;
                final SQLiteStatement updateStmt = getStatement(db, isLong
                        ? EventDbHelper.StatementType.UPDATE_PERM_EVENT_LONG_STATEMENT
                        : EventDbHelper.StatementType.UPDATE_PERM_EVENT_STATEMENT);
                int index = 1;
                updateStmt.bindLong(index++, event.getCount());
                if (isLong) {
                    updateStmt.bindLong(index++, event.getSumLongValue());
                    updateStmt.bindLong(index++, event.getMaxLongValue());
                    updateStmt.bindLong(index++, event.getMinLongValue());
                }
                updateStmt.bindLong(index++, event.getTimestamp());
                // The row is found by unique key and must match exactly one row; any other result
                // throws and aborts the caller's transaction.
                updateStmt.bindString(index, event.getUniqueKey());
                if (updateStmt.executeUpdateDelete() != 1) {
                    throw new IllegalStateException("Failed to update perm event");
                }
                return true;
            }
        }
    }

    /**
     * The event_id is the event's unique key: the key alone for a property, else key, value and
     * properties.
     */
    public final void insertPermEvent(@NonNull final SQLiteDatabase db,
                                      @NonNull final Event event) throws SQLException {
        final SQLiteStatement insertStmt = getStatement(db, EventDbHelper.StatementType.INSERT_PERM_EVENT_STATEMENT);
        insertStmt.bindString(1, event.getUniqueKey());
        insertStmt.bindString(2, event.getKey());
        // Absent optional columns stay unbound. clearBindings in getStatement has already reset
        // them, so they are stored as NULL.
        if (event.getValue() != null) {
            insertStmt.bindString(3, event.getValue());
        }
        if (event.getSumLongValue() != null) {
            insertStmt.bindLong(4, event.getSumLongValue());
        }
        if (event.getMaxLongValue() != null) {
            insertStmt.bindLong(5, event.getMaxLongValue());
        }
        if (event.getMinLongValue() != null) {
            insertStmt.bindLong(6, event.getMinLongValue());
        }
        insertStmt.bindLong(7, event.getTimestamp());
        insertStmt.bindLong(8, event.getCount());
        // insertOrUpdatePermEvent catches the SQLiteConstraintException that may come from here
        // and switches to an update.
        insertStmt.executeInsert();
    }

    /**
     * Выводит в лог текущее состояние временного хранилища (таблицы и резервного буфера в памяти).
     * Работает только в режиме отладки.
     *
     * @param database   текущая база данных
     */
    public final void traceTempEvents(@Nullable final SQLiteDatabase database) {
        if (!config.isDebugMode() || database == null) {
            return;
        }
        final Map<Event, LinkedList<Event>> dbEventsMap =
                new HashMap<>();
        final LinkedList<Event> dbEvents = new LinkedList<>();
        Cursor cursor = null;
        try {
            // Reads every temp row and groups rows by Event equality, so the map size is the
            // number of distinct events.
            cursor = database.rawQuery(EventDbHelper.selectTempSql(Integer.MAX_VALUE), null);
            if (cursor.moveToFirst()) {
                do {
                    final Event event = Event.createFromTempCursor(cursor);
                    LinkedList<Event> linkedList = dbEventsMap.get(event);
                    if (linkedList == null) {
                        linkedList = new LinkedList<>();
                        dbEventsMap.put(event, linkedList);
                    }
                    linkedList.add(event);
                    dbEvents.add(event);
                } while (cursor.moveToNext());
            } else {
                FileLog.v(TAG, "temp db is empty");
            }
        } catch (final Throwable e) {
            FileLog.e(TAG, "failed to read temp events for tracing", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Only the table rows are recycled, and only after the trace below has read them.
        final LinkedList<Event> tableEvents = new LinkedList<>(dbEvents);

        // Fallback events are added to the combined list in the order set by TIMESTAMP_COMPARATOR,
        // after all table rows. The first and last timestamps logged below come from the two ends
        // of that list.
        if (!fallbackEventBuffer.events.isEmpty()) {
            final PriorityQueue<Event> eventPriorityQueue = new PriorityQueue<>(fallbackEventBuffer.events.size(),
                    RecentEventSelector.TIMESTAMP_COMPARATOR);
            eventPriorityQueue.addAll(fallbackEventBuffer.events.values());
            while (!eventPriorityQueue.isEmpty()) {
                final Event event = eventPriorityQueue.poll();
                LinkedList<Event> linkedList = dbEventsMap.get(event);
                if (linkedList == null) {
                    linkedList = new LinkedList<>();
                    dbEventsMap.put(event, linkedList);
                }
                linkedList.add(event);
                dbEvents.add(event);
            }
        }

        if (!dbEvents.isEmpty()) {
            final Calendar cal = Calendar.getInstance(Locale.ENGLISH);
            cal.setTimeInMillis(dbEvents.getFirst().getTimestamp());
            final String firstDateString = DateFormat.format("dd-MM-yyyy hh:mm:ss:sss", cal).toString();
            cal.setTimeInMillis(dbEvents.getLast().getTimestamp());
            final String endDateString = DateFormat.format("dd-MM-yyyy hh:mm:ss:sss", cal).toString();

            FileLog.v(TAG, "events in temp db count: %d\nevents in temp memory count: %d" +
                            "\nevent categories in temp db count: %d\nfrom %s(%d) to %s(%d)",
                    dbEvents.size(), fallbackEventBuffer.events.size(), dbEventsMap.size(), firstDateString, dbEvents.getFirst().getTimestamp(),
                    endDateString, dbEvents.getLast().getTimestamp());
        }
        // Only the rows built from the table are recycled; the fallback events stay owned by
        // fallbackEventBuffer.
        Event.recycle(null, tableEvents);
    }

    /**
     * Called on timeout, on API_STOP, by the emergency handler and by deleteDatabaseFile. After it
     * runs, getStatement compiles fresh statements against the reopened database.
     */
    public final void closeDb() {
        // drop cached statements before the connection is closed
        for (int i = 0; i < statements.length; ++i) {
            statements[i] = null;
        }
        eventsDb.close();
    }

    /**
     * The connection is closed first so the helper holds no open handle to the file. A failed
     * delete is only logged, and the success line is still logged after it.
     */
    public final void deleteDatabaseFile() {
        FileLog.d(TAG, "delete database started");
        closeDb();
        if (!context.deleteDatabase("collected_events.db")) {
            FileLog.e(TAG, "failed to delete database");
        }
        FileLog.d(TAG, "database has been dropped successfully");
    }

    public final void queryTempEventsCount(@NonNull final EventsListener eventsListener) {
        // Pending events are collected first, so the count includes them.
        collectEvents();
        FileLog.v(TAG, "query temp events count");
        Exception exception = null;
        try {
            final long timeStart = System.nanoTime();
            final long count;
            final SQLiteDatabase database = eventsDb.getReadableDatabase();
            final SQLiteStatement selectEventsCount = getStatement(database,
                    EventDbHelper.StatementType.SELECT_TEMP_EVENT_COUNT_STATEMENT);
            // Adds table rows to fallback map entries, not to raw counts. Example: 5 rows and 2
            // entries in memory report 7.
            count = selectEventsCount.simpleQueryForLong() + fallbackEventBuffer.events.size();
            traceQueryTime("query temp events", timeStart);
            FileLog.v(TAG, "temp events count = %d", count);
            eventsListener.onCompleted(count, Collections.<Event>emptyList());
        } catch (final SQLiteDatabaseCorruptException e) {
            exception = e;
            deleteDatabaseFile();
        } catch (final SQLiteCantOpenDatabaseException e) {
            exception = e;
            deleteDatabaseFile();
        } catch (final Throwable throwable) {
            exception = new Exception(throwable);
        }
        // On any failure, a non-empty fallback buffer is still reported through onCompleted with
        // its size. onError is called only when memory holds nothing.
        if (exception != null) {
            if (!fallbackEventBuffer.events.isEmpty()) {
                eventsListener.onCompleted(fallbackEventBuffer.events.size(), Collections.<Event>emptyList());
            } else {
                eventsListener.onError(exception);
            }
            FileLog.e(TAG, "failed to query temp events count", exception);
        }
    }

    /**
     * Pending events are collected first. When eventIds is given and its last event's temp id
     * still equals the largest id in the table, the same list is returned without reading any
     * rows. Otherwise up to count rows are read, the last one is marked as an interval end, and
     * the result is filled up from the fallback buffer.
     */
    public final void selectTempEvents(final int count,
                                  @Nullable final List<Event> eventIds,
                                  @NonNull final EventsListener eventsListener) {

        collectEvents();
        FileLog.v(TAG, "query temp events (limit = %d)", count);
        Cursor cursor = null;
        Exception exception = null;
        try {
            final SQLiteDatabase database = eventsDb.getWritableDatabase();

            SQLiteStatement statement;
            if (eventIds != null) {
                // An empty eventIds list makes get(0) throw IndexOutOfBoundsException. It is
                // wrapped and reported through the fallback or onError path.
                final Long eventFirstId = eventIds.get(0).getTempId();
                final Long eventLastId = eventIds.get(eventIds.size() - 1).getTempId();
                if (eventLastId != null) {
                    long timeStart = System.nanoTime();
                    statement = getStatement(database, EventDbHelper.StatementType.SELECT_MAX_ID_STATEMENT);
                    final long databaseLastId = statement.simpleQueryForLong();
                    traceQueryTime("query max temp event id", timeStart);
                    // The Long is unboxed for the comparison. Example: the previous batch ended at
                    // id 42 and the largest id is still 42, so no row was added and the batch is
                    // returned again.
                    if (databaseLastId == eventLastId) {
                        FileLog.v(TAG, "event range boarders (%d, %d) are still in temp db", eventFirstId, eventLastId);
                        eventsListener.onCompleted(eventIds.size(), eventIds);
                        return;
                    } else {
                        FileLog.d(TAG, "event range boarders (%d, %d) are not valid now", eventFirstId, eventLastId);
                    }
                }
            }

            final long timeStart = System.nanoTime();
            cursor = database.rawQuery(EventDbHelper.selectTempSql(count), null);

            final LinkedList<Event> events = new LinkedList<>();
            if (cursor.moveToFirst()) {
                do {
                    final Event event = Event.createFromTempCursor(cursor);
                    events.add(event);
                } while (cursor.moveToNext());
            }
            // Only the last row read from the table is marked. Events taken from memory are
            // appended after this call.
            markIntervalEnd(database, events);

            // Example: a limit of 100 with 60 rows read adds at most 40 of the earliest fallback
            // events.
            if (events.size() < count && !fallbackEventBuffer.events.isEmpty()) {
                events.addAll(fallbackEventBuffer.getEarliestEvents(count - events.size()));
            }
            traceQueryTime("select temp events", timeStart);
            logSelectedEvents(events);
            eventsListener.onCompleted(events.size(), events);

        } catch (final SQLiteDatabaseCorruptException e) {
            exception = e;
            deleteDatabaseFile();
        } catch (final SQLiteCantOpenDatabaseException e) {
            exception = e;
            deleteDatabaseFile();
        } catch (final Throwable throwable) {
            exception = new Exception(throwable);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // After a failure, the earliest fallback events up to count are returned when memory has
        // any. onError is called only when memory is empty.
        if (exception != null) {
            if (fallbackEventBuffer.events.isEmpty()) {
                eventsListener.onError(exception);
            } else {
                final List<Event> fallbackEvents = fallbackEventBuffer.getEarliestEvents(count);
                eventsListener.onCompleted(fallbackEvents.size(), fallbackEvents);
            }
            FileLog.e(TAG, "failed to query temp events", exception);
        }
    }

    /**
     * Returns the input as it is when either side is empty. Otherwise each event without temp ids
     * is removed from the fallback map by equality. Events that have temp ids, or that were not
     * found in memory, are returned. Example: 3 events, 2 of them found in memory, return a list
     * of 1.
     */
    private List<Event> removeFallbackEvents(@NonNull final List<Event> events) {
        if (events.isEmpty() || fallbackEventBuffer.events.isEmpty()) {
            return events;
        }
        final int sizeBefore = fallbackEventBuffer.events.size();
        final LinkedList<Event> skippedEvents = new LinkedList<>();
        for (final Event event : events) {
            final LinkedList<Long> tempIds = event.tempIds;
            // events from the storage and events unknown to the buffer are left for the database
            if ((tempIds != null && tempIds.size() > 0) || fallbackEventBuffer.events.remove(event) == null) {
                skippedEvents.add(event);
            }
        }
        FileLog.d("FallbackEventBuffer", "Removed: %d, left: %d,  skipped: %d",
                sizeBefore - fallbackEventBuffer.events.size(), fallbackEventBuffer.events.size(),
                skippedEvents.size());
        return skippedEvents;
    }

    /**
     * Помечает последнее выбранное событие как конец интервала
     *
     * @param database текущая база
     * @param events переданный список событий
     */
    public final void markIntervalEnd(@NonNull final SQLiteDatabase database,
                                 @NonNull final LinkedList<Event> events) throws SQLException {
        // Requires a temp id on the last event and exactly one updated row, and throws otherwise.
        // A full disk or an I/O error is only logged; intervalEnd then stays false and the
        // selection still succeeds.
        try {
            if (!events.isEmpty()) {
                final Event lastEvent = events.getLast();
                final SQLiteStatement statement = getStatement(database, EventDbHelper.StatementType.MARK_INTERVAL_END_STATEMENT);
                final Long tempId = lastEvent.getTempId();
                if (tempId == null) {
                    throw new IllegalStateException("Temp id must be not null");
                }
                statement.bindLong(1, tempId);
                if (statement.executeUpdateDelete() != 1) {
                    throw new IllegalStateException("Can't mark last event as an interval end");
                } else {
                    lastEvent.intervalEnd = true;
                }
            }
        } catch (final SQLiteFullException e) {
            FileLog.e(TAG, e, "Failed to mark event as an interval end");
        } catch (final SQLiteDiskIOException e) {
            FileLog.e(TAG, e, "Failed to mark event as an interval end");
        }
    }

    public final void logSelectedEvents(@NonNull final LinkedList<Event> events) {
        // Debug only. Lists each selected event, with properties marked separately from ordinary
        // events.
        if (config.isDebugMode()) {
            for (final Event event : events) {
                if (Event.isPropertyChange(event.getInternalFlags())) {
                    FileLog.v(TAG, "selected temp property %s", event);
                } else {
                    FileLog.v(TAG, "selected temp event %s", event);
                }
            }
        }
    }

    /**
     * Wraps the worker's uncaught-exception handler: it closes the database, then passes the same
     * thread and throwable to the previous handler. A close that throws is caught and logged, so
     * it does not stop the hand-off.
     */
    public class EmergencyCloseHandler implements Thread.UncaughtExceptionHandler {

        /**
         * Always the enclosing EventStorageImpl, set in the constructor.
         */
        public final EventStorageImpl storage;
        /** Ничего не делаем с этим исключением, только закрываем открытые ресурсы,
         * дальше передаем его обработчику, который был до нас */
        public final Thread.UncaughtExceptionHandler delegate;

        public EmergencyCloseHandler(@NonNull final Thread.UncaughtExceptionHandler delegate) {
            this.storage = EventStorageImpl.this;
            this.delegate = delegate;
        }

        @Override
        public void uncaughtException(final Thread t, final Throwable e) {
            FileLog.e(TAG, e, "Db fatal error in thread: %s", t);
            try {
                storage.closeDb();
            } catch (final Throwable throwable) {
                FileLog.e(TAG, "Failed to proceed emergency db close");
            }
            delegate.uncaughtException(t, e);
        }
    }

    /**
     * Получение {@link SQLiteStatement} в зависимости от типа команды. Если такой команды еще не было,
     * то она создается, связывается с ее типом и возвращается, при последующих вызовах будет возвращаться
     * та же самая команда со сброшенными параметрами
     *
     * @param database активная база
     * @param type тип комманды
     * @return проинициализированная {@link SQLiteStatement}
     */
    public final @NonNull SQLiteStatement getStatement(@NonNull final SQLiteDatabase database,
                                                 @NonNull final EventDbHelper.StatementType type) {
        // One statement per type is kept until closeDb clears the cache. A statement compiled on
        // the first database passed in is reused for any later database argument.
        SQLiteStatement statement = statements[type.ordinal()];
        if (statement == null) {
            final String sql;
            switch (type) {
                case INSERT_TEMP_EVENT_STATEMENT:
                    sql = EventDbHelper.insertTempSql;
                    break;
                case DELETE_TEMP_EVENT_STATEMENT:
                    sql = EventDbHelper.deleteTempSql;
                    break;
                case DELETE_TEMP_EVENT_RANGE_STATEMENT:
                    sql = EventDbHelper.deleteTempRangeSql;
                    break;
                case INSERT_PERM_EVENT_STATEMENT:
                    sql = EventDbHelper.insertPermSql;
                    break;
                case UPDATE_PERM_EVENT_STATEMENT:
                    sql = EventDbHelper.updatePermCountSql;
                    break;
                case UPDATE_PERM_EVENT_LONG_STATEMENT:
                    sql = EventDbHelper.updatePermLongSql;
                    break;
                case SELECT_TEMP_EVENT_COUNT_STATEMENT:
                    sql = EventDbHelper.countTempSql;
                    break;
                case SELECT_PERM_EVENT_COUNT_STATEMENT:
                    sql = EventDbHelper.countPermSql;
                    break;
                case SELECT_MAX_ID_STATEMENT:
                    sql = EventDbHelper.maxIdSql;
                    break;
                case MARK_INTERVAL_END_STATEMENT:
                    sql = EventDbHelper.markIntervalEndSql;
                    break;
                case DELETE_PERM_EVENT_STATEMENT:
                    sql = EventDbHelper.deleteOldestPermSql;
                    break;
                case UPDATE_PERM_PROPERTY_STATEMENT:
                    sql = EventDbHelper.updatePermSql;
                    break;
                case DELETE_PERM_PROPERTY_STATEMENT:
                    sql = EventDbHelper.deletePermByKeySql;
                    break;
                default:
                    // A StatementType that has no SQL mapped here is rejected with its name.
                    throw new IllegalArgumentException(type.name());
            }
            statement = database.compileStatement(sql);
            statements[type.ordinal()] = statement;
        }
        // Bindings are cleared on every call, so any parameter the caller leaves unbound reads as
        // NULL.
        statement.clearBindings();
        return statement;
    }

    /** Передаёт сообщения API_RESET и API_SHUTDOWN с шины в рабочий поток хранилища */
    @Override
    public void initialize() {
        // The handler passes these messages to the worker through postAndWait, and any other type
        // returns false as not handled here.
        bus.register(Arrays.asList(BusMessageType.API_RESET, BusMessageType.API_SHUTDOWN), new MessageHandler() {
            @Override
            public boolean handleMessage(@NonNull final Message msg) {
                final BusMessageType type = MessageBusUtils.getType(msg, TAG);
                switch (type) {
                    case API_STOP:
                    case API_RESET:
                    case API_SHUTDOWN:
                        storageDispatcher.getDispatcher().postAndWait(msg);
                        return true;
                    default:
                        return false;
                }
            }
        });
    }

    @Override
    public void queryTempEvents(@NonNull final EventsListener listener) {
        // The listener later receives the temp row count plus fallback entries, together with an
        // empty list.
        final Message message = MessageBusUtils.createOneArg(BusMessageType.EVENT_STORAGE_QUERY_TEMP_EVENTS_COUNT,
                listener);
        storageDispatcher.getDispatcher().sendMessage(message);
    }

    @Override
    public void queryTempEventsLimited(final int countLimit,
                                       @Nullable final List<Event> eventsTempIds,
                                       @NonNull final EventsListener listener) {
        // The arguments are packed in the order handleMessage reads them back: limit, previous
        // events, then listener.
        final Message message = MessageBusUtils.createMultipleArgs(BusMessageType.EVENT_STORAGE_QUERY_TEMP_EVENTS,
                countLimit, eventsTempIds, listener);
        storageDispatcher.getDispatcher().sendMessage(message);
    }

    @Override
    public void queryPermanentEvents(@Nullable final String key,
                                     @Nullable final String value,
                                     @NonNull final EventsListener listener) {
        // Null key and value are passed through unchanged to selectPermSql on the worker.
        final Message message = MessageBusUtils.createMultipleArgs(BusMessageType.EVENT_STORAGE_QUERY_PERM_EVENTS,
                key, value, listener);
        storageDispatcher.getDispatcher().sendMessage(message);
    }
}
