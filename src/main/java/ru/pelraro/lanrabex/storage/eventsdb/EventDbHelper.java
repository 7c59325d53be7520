/*
 * Defines the SQLite database behind event storage: a tmp_events table of individual rows
 * addressed by SQLite's implicit rowid, and a perm_events table of rows keyed by a text event_id.
 * onCreate builds both tables with timestamp indexes plus a key index on perm_events. The static
 * initializer formats the fixed SQL strings once, while the two select builders format per call.
 * Statements with ? placeholders take their arguments in the column order each string lists, and
 * the column order of tmp_events fixes the cursor indices Event.createFromTempCursor reads.
 */
package ru.pelraro.lanrabex.storage.eventsdb;

import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Locale;

import javax.inject.Inject;

import ru.pelraro.notify.core.utils.FileLog;

public class EventDbHelper extends SQLiteOpenHelper {

    public static final String deleteTempSql;
    public static final String deleteTempRangeSql;
    public static final String deleteOldestPermSql;
    public static final String deletePermByKeySql;
    public static final String deleteAllPermSql;
    public static final String insertTempSql;
    public static final String insertPermSql;
    public static final String updatePermCountSql;
    public static final String updatePermSql;
    public static final String updatePermLongSql;
    public static final String countTempSql;
    public static final String countPermSql;
    public static final String maxIdSql;
    public static final String markIntervalEndSql;

    /**
     * rowid is named first because SELECT * leaves it out, which shifts the table columns to
     * indices 1 to 11; equal timestamps are ordered by insertion through rowid. queryLimit 50
     * gives "SELECT rowid, * FROM tmp_events ORDER BY timestamp, rowid ASC LIMIT 50".
     */
    public static String selectTempSql(int queryLimit) {
        return String.format(Locale.US, "SELECT %s, * FROM %s ORDER BY %s, %s ASC LIMIT %d",
                TempEventColumns.COLUMN_ROW_ID,
                TempEventColumns.TABLE_NAME,
                TempEventColumns.COLUMN_TIMESTAMP,
                TempEventColumns.COLUMN_ROW_ID,
                queryLimit
        );
    }

    /**
     * A null key returns every row and ignores value; a key alone matches all values of that key;
     * key and value together must both match. Single quotes are doubled, e.g. it's becomes
     * 'it''s', so the literal stays one SQL string. Rows always come back oldest timestamp first.
     */
    public static String selectPermSql(@Nullable String key, @Nullable String value) {
        // filter values are written as escaped SQL string literals
        if (key == null) {
            return String.format(Locale.US, "SELECT * FROM %s ORDER BY %s ASC",
                    PermanentEventColumns.TABLE_NAME,
                    PermanentEventColumns.COLUMN_TIMESTAMP
            );
        } else if (value != null) {
            return String.format(Locale.US, "SELECT * FROM %s WHERE %s = '%s' AND %s = '%s' ORDER BY %s ASC",
                    PermanentEventColumns.TABLE_NAME,
                    PermanentEventColumns.COLUMN_KEY,
                    key.replace("'", "''"),
                    PermanentEventColumns.COLUMN_VALUE,
                    value.replace("'", "''"),
                    PermanentEventColumns.COLUMN_TIMESTAMP
            );
        } else {
            return String.format(Locale.US, "SELECT * FROM %s WHERE %s = '%s' ORDER BY %s ASC",
                    PermanentEventColumns.TABLE_NAME,
                    PermanentEventColumns.COLUMN_KEY,
                    key.replace("'", "''"),
                    PermanentEventColumns.COLUMN_TIMESTAMP
            );
        }
    }

    /**
     * Both are passed to SQLiteOpenHelper, which opens or creates this file and compares the
     * stored version with this one.
     */
    private final static int databaseVersion = 1;
    private final static String databaseName = "collected_events.db";

    /**
     * The table declares no key, so rows are addressed by the implicit rowid that the delete,
     * range, max and interval-end statements use.
     */
    private static class TempEventColumns {
        static final String TABLE_NAME = "tmp_events";

        static final String COLUMN_ROW_ID = "rowid";
        static final String COLUMN_SESSION_ID = "session_id";
        static final String COLUMN_KEY = "key";
        static final String COLUMN_VALUE = "value";
        static final String COLUMN_SUM_LONG_VALUE = "sum_long_value";
        static final String COLUMN_MAX_LONG_VALUE = "max_long_value";
        static final String COLUMN_MIN_LONG_VALUE = "min_long_value";
        static final String COLUMN_INTERNAL = "internal";
        static final String COLUMN_TIMESTAMP = "timestamp";
        static final String COLUMN_COUNT = "count";
        static final String COLUMN_METADATA = "metadata";
        static final String COLUMN_INTERVAL_END = "interval_end";
    }
    /**
     * event_id is the primary key, so inserting a row with an existing id fails with a constraint
     * error.
     */
    private class PermanentEventColumns {
        static final String TABLE_NAME = "perm_events";

        static final String COLUMN_EVENT_ID = "event_id";
        static final String COLUMN_KEY = "key";
        static final String COLUMN_VALUE = "value";
        static final String COLUMN_SUM_LONG_VALUE = "sum_long_value";
        static final String COLUMN_MAX_LONG_VALUE = "max_long_value";
        static final String COLUMN_MIN_LONG_VALUE = "min_long_value";
        static final String COLUMN_TIMESTAMP = "timestamp";
        static final String COLUMN_COUNT = "count";
    }

    public enum StatementType {
        INSERT_TEMP_EVENT_STATEMENT,
        DELETE_TEMP_EVENT_STATEMENT,
        DELETE_TEMP_EVENT_RANGE_STATEMENT,
        INSERT_PERM_EVENT_STATEMENT,
        UPDATE_PERM_EVENT_STATEMENT,
        UPDATE_PERM_EVENT_LONG_STATEMENT,
        SELECT_TEMP_EVENT_COUNT_STATEMENT,
        SELECT_PERM_EVENT_COUNT_STATEMENT,
        SELECT_MAX_ID_STATEMENT,
        MARK_INTERVAL_END_STATEMENT,
        DELETE_PERM_EVENT_STATEMENT,
        UPDATE_PERM_PROPERTY_STATEMENT,
        DELETE_PERM_PROPERTY_STATEMENT
    }

    /**
     * Supplying a handler replaces the platform default, which deletes a corrupted database file;
     * this one only logs.
     */
    @Inject
    public EventDbHelper(@NonNull Context context) {
        super(context, databaseName, null, databaseVersion, new DatabaseErrorHandler() {
            @Override
            public void onCorruption(SQLiteDatabase dbObj) {
                FileLog.e("EventDbHelper", "events db has been corrupted");
            }
        });
    }

    /**
     * SQLiteOpenHelper calls this only when the database file does not yet exist. Column order in
     * tmp_events must stay aligned with the indices in Event.createFromTempCursor.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(
                "CREATE TABLE " + TempEventColumns.TABLE_NAME + " (" +
                        TempEventColumns.COLUMN_SESSION_ID + " TEXT NOT NULL, " +
                        TempEventColumns.COLUMN_KEY + " TEXT NOT NULL, " +
                        TempEventColumns.COLUMN_VALUE + " TEXT, " +
                        TempEventColumns.COLUMN_SUM_LONG_VALUE + " INTEGER, " +
                        TempEventColumns.COLUMN_MAX_LONG_VALUE + " INTEGER, " +
                        TempEventColumns.COLUMN_MIN_LONG_VALUE + " INTEGER, " +
                        TempEventColumns.COLUMN_TIMESTAMP + " INTEGER NOT NULL, " +
                        TempEventColumns.COLUMN_COUNT + " INTEGER NOT NULL, " +
                        TempEventColumns.COLUMN_INTERNAL + " INTEGER NOT NULL, " +
                        TempEventColumns.COLUMN_METADATA + " TEXT, " +
                        TempEventColumns.COLUMN_INTERVAL_END + " INTEGER " +
                ")"
        );
        // Serves the timestamp ordering of selectTempSql.
        db.execSQL(
                "CREATE INDEX IF NOT EXISTS " + TempEventColumns.TABLE_NAME + "_by_timestamp ON " + TempEventColumns.TABLE_NAME + " (" +
                        TempEventColumns.COLUMN_TIMESTAMP +
                ")"
        );
        // Column order here fixes the indices Event.createFromPermCursor reads from SELECT *.
        db.execSQL(
                "CREATE TABLE " + PermanentEventColumns.TABLE_NAME + " (" +
                        PermanentEventColumns.COLUMN_EVENT_ID + " TEXT NOT NULL, " +
                        PermanentEventColumns.COLUMN_KEY + " TEXT NOT NULL, " +
                        PermanentEventColumns.COLUMN_VALUE + " TEXT, " +
                        PermanentEventColumns.COLUMN_SUM_LONG_VALUE + " INTEGER, " +
                        PermanentEventColumns.COLUMN_MAX_LONG_VALUE + " INTEGER, " +
                        PermanentEventColumns.COLUMN_MIN_LONG_VALUE + " INTEGER, " +
                        PermanentEventColumns.COLUMN_TIMESTAMP + " INTEGER NOT NULL, " +
                        PermanentEventColumns.COLUMN_COUNT + " INTEGER NOT NULL, " +
                        "PRIMARY KEY (" + PermanentEventColumns.COLUMN_EVENT_ID + ")" +
                ")"
        );
        // Serves the timestamp ordering of selectPermSql and the oldest-first subquery of
        // deleteOldestPermSql.
        db.execSQL(
                "CREATE INDEX IF NOT EXISTS " + PermanentEventColumns.TABLE_NAME + "_by_timestamp ON " + PermanentEventColumns.TABLE_NAME + " (" +
                        PermanentEventColumns.COLUMN_TIMESTAMP +
                ")"
        );
        // Serves the key filters of selectPermSql, deletePermByKeySql and updatePermSql.
        db.execSQL(
                "CREATE INDEX IF NOT EXISTS " + PermanentEventColumns.TABLE_NAME + "_by_key ON " + PermanentEventColumns.TABLE_NAME + " (" +
                        PermanentEventColumns.COLUMN_KEY +
                ")"
        );
        FileLog.d("EventDbHelper", "events db created");
    }

    /**
     * Both are empty, so a raised databaseVersion leaves existing tables unchanged, and overriding
     * onDowngrade stops the exception SQLiteOpenHelper would throw by default.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

    static {
        // Runs once at class loading, after the nested column constants are available, so every
        // caller shares the same strings.
        deleteTempSql = String.format(Locale.US, "DELETE FROM %s WHERE %s = ?",
                TempEventColumns.TABLE_NAME,
                TempEventColumns.COLUMN_ROW_ID
        );
        // Both ends are inclusive: binding 10 and 20 deletes up to 11 rows.
        deleteTempRangeSql = String.format(Locale.US, "DELETE FROM %s WHERE %s >= ? AND %s <= ?",
                TempEventColumns.TABLE_NAME,
                TempEventColumns.COLUMN_ROW_ID,
                TempEventColumns.COLUMN_ROW_ID
        );
        // Binds one count N and deletes the N rows with the oldest timestamps, chosen by the
        // subquery on event_id.
        deleteOldestPermSql = String.format(Locale.US,
                "DELETE FROM %1$s WHERE %2$s IN (SELECT %2$s FROM %1$s ORDER BY %3$s ASC LIMIT ?)",
                PermanentEventColumns.TABLE_NAME,
                PermanentEventColumns.COLUMN_EVENT_ID,
                PermanentEventColumns.COLUMN_TIMESTAMP
        );
        deletePermByKeySql = String.format(Locale.US, "DELETE FROM %1$s WHERE %2$s = ?",
                PermanentEventColumns.TABLE_NAME,
                PermanentEventColumns.COLUMN_KEY
        );
        deleteAllPermSql = String.format(Locale.US, "DELETE FROM %1$s",
                PermanentEventColumns.TABLE_NAME
        );
        // interval_end is not inserted, so new rows hold NULL there until markIntervalEndSql sets
        // 1. Arguments go in order session_id, key, value, sum, max, min, timestamp, count,
        // internal, metadata.
        insertTempSql = String.format(Locale.US,
                "INSERT INTO %s (%s, %s, %s, %s, %s, %s, %s, %s, %s, %s) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                TempEventColumns.TABLE_NAME,
                TempEventColumns.COLUMN_SESSION_ID,
                TempEventColumns.COLUMN_KEY,
                TempEventColumns.COLUMN_VALUE,
                TempEventColumns.COLUMN_SUM_LONG_VALUE,
                TempEventColumns.COLUMN_MAX_LONG_VALUE,
                TempEventColumns.COLUMN_MIN_LONG_VALUE,
                TempEventColumns.COLUMN_TIMESTAMP,
                TempEventColumns.COLUMN_COUNT,
                TempEventColumns.COLUMN_INTERNAL,
                TempEventColumns.COLUMN_METADATA
        );
        // Arguments go in order event_id, key, value, sum, max, min, timestamp, count.
        insertPermSql = String.format(Locale.US,
                "INSERT INTO %s (%s, %s, %s, %s, %s, %s, %s, %s) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                PermanentEventColumns.TABLE_NAME,
                PermanentEventColumns.COLUMN_EVENT_ID,
                PermanentEventColumns.COLUMN_KEY,
                PermanentEventColumns.COLUMN_VALUE,
                PermanentEventColumns.COLUMN_SUM_LONG_VALUE,
                PermanentEventColumns.COLUMN_MAX_LONG_VALUE,
                PermanentEventColumns.COLUMN_MIN_LONG_VALUE,
                PermanentEventColumns.COLUMN_TIMESTAMP,
                PermanentEventColumns.COLUMN_COUNT
        );
        // Arguments are the count to add, the new timestamp and the event_id.
        updatePermCountSql = String.format(Locale.US, "UPDATE %s SET %s = %s + ?, %s = ? WHERE %s = ?",
                PermanentEventColumns.TABLE_NAME,
                PermanentEventColumns.COLUMN_COUNT,
                PermanentEventColumns.COLUMN_COUNT,
                PermanentEventColumns.COLUMN_TIMESTAMP,
                PermanentEventColumns.COLUMN_EVENT_ID
        );
        // Matches by key rather than event_id, so every row of that key gets the new value and
        // timestamp, count 1 and cleared aggregates; arguments are value, timestamp and key.
        updatePermSql = String.format(Locale.US,
                "UPDATE %s SET %s = ?, %s = ?, %s = 1, %s = NULL, %s = NULL, %s = NULL WHERE %s = ?",
                PermanentEventColumns.TABLE_NAME,
                PermanentEventColumns.COLUMN_VALUE,
                PermanentEventColumns.COLUMN_TIMESTAMP,
                PermanentEventColumns.COLUMN_COUNT,
                PermanentEventColumns.COLUMN_SUM_LONG_VALUE,
                PermanentEventColumns.COLUMN_MAX_LONG_VALUE,
                PermanentEventColumns.COLUMN_MIN_LONG_VALUE,
                PermanentEventColumns.COLUMN_KEY
        );
        // Arguments go count delta, sum delta, max candidate, min candidate, timestamp, event_id.
        // In SQLite, arithmetic and multi-argument MAX or MIN return NULL when any operand is
        // NULL, so a row whose aggregates are NULL keeps them NULL.
        updatePermLongSql = String.format(Locale.US,
                "UPDATE %s SET %s = %s + ?, %s = %s + ?, %s = MAX(%s, ?), %s = MIN(%s, ?), %s = ? WHERE %s = ?",
                PermanentEventColumns.TABLE_NAME,
                PermanentEventColumns.COLUMN_COUNT,
                PermanentEventColumns.COLUMN_COUNT,
                PermanentEventColumns.COLUMN_SUM_LONG_VALUE,
                PermanentEventColumns.COLUMN_SUM_LONG_VALUE,
                PermanentEventColumns.COLUMN_MAX_LONG_VALUE,
                PermanentEventColumns.COLUMN_MAX_LONG_VALUE,
                PermanentEventColumns.COLUMN_MIN_LONG_VALUE,
                PermanentEventColumns.COLUMN_MIN_LONG_VALUE,
                PermanentEventColumns.COLUMN_TIMESTAMP,
                PermanentEventColumns.COLUMN_EVENT_ID
        );
        countTempSql = String.format(Locale.US, "SELECT COUNT(*) FROM %s", TempEventColumns.TABLE_NAME);
        countPermSql = String.format(Locale.US, "SELECT COUNT(*) FROM %s", PermanentEventColumns.TABLE_NAME);
        // MAX returns NULL on an empty table.
        maxIdSql = String.format(Locale.US, "SELECT MAX(%s) FROM %s", TempEventColumns.COLUMN_ROW_ID, TempEventColumns.TABLE_NAME);
        // Binds one rowid and sets interval_end to 1, which Event.createFromTempCursor reads as
        // true.
        markIntervalEndSql = String.format(Locale.US,
                "UPDATE %s SET %s = 1 WHERE %s = ?",
                TempEventColumns.TABLE_NAME,
                TempEventColumns.COLUMN_INTERVAL_END,
                TempEventColumns.COLUMN_ROW_ID
        );
    }
}
