/*
 * Creates and opens a SQLite database with two tables. tmp_events holds raw rows addressed by
 * their implicit rowid. perm_events holds rows with one row per event_id, and their count and long
 * aggregates are merged in place. Callers take the SQL for prepared statements from
 * getStatementSql, bind the ? parameters in the order the columns appear in each string, and build
 * SELECT text with the static select helpers. The table and column literals in the strings must
 * match the names that onCreate uses from DbEntry.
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

public final class EventDbHelper extends SQLiteOpenHelper {

    // region sql queries
    public enum SqlStatement {
        /**
         * Each constant maps to exactly one string in getStatementSql. DELETE_PERM_EVENT_STATEMENT
         * maps to the limited delete of the oldest rows, and DELETE_PERM_PROPERTY_STATEMENT maps
         * to the delete by key.
         */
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

    // delete statements and tmp_events insert
    private static final String deleteTempEventSql = String.format(Locale.US,
            "DELETE FROM %s WHERE %s = ?",
            "tmp_events",
            "rowid"
    );

    /**
     * Both bounds are inclusive. Binding 5 and 9 removes rows with rowid 5, 6, 7, 8 and 9, and
     * nothing is removed when the first bound is greater than the second.
     */
    private static final String deleteTempEventRangeSql = String.format(Locale.US,
            "DELETE FROM %s WHERE %s >= ? AND %s <= ?",
            "tmp_events",
            "rowid",
            "rowid"
    );

    /**
     * Removes the N rows with the smallest timestamps, where N is the single bound LIMIT value.
     * Binding 10 removes the ten oldest rows. Rows that tie on timestamp at the cut-off may be
     * removed in any order.
     */
    private static final String deletePermEventsLimitSql = String.format(Locale.US,
            "DELETE FROM %s WHERE %s IN (SELECT %s FROM %s ORDER BY %s ASC LIMIT ?)",
            "perm_events",
            "event_id",
            "event_id",
            "perm_events",
            "timestamp"
    );

    /**
     * key is not the primary key of perm_events, so this can remove several rows at once.
     */
    private static final String deletePermEventSql = String.format(Locale.US,
            "DELETE FROM %s WHERE %s = ?",
            "perm_events",
            "key"
    );

    /**
     * The table name is folded into the first argument. The ten placeholders follow the listed
     * column order, from session_id to metadata. interval_end is not listed, so it stays NULL
     * until markIntervalEndSql sets it.
     */
    private static final String insertTempEventSql = String.format(Locale.US,
            "%s (%s, %s, %s, %s, %s, %s, %s, %s, %s, %s) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
            "INSERT INTO tmp_events",
            "session_id",
            "key",
            "value",
            "sum_long_value",
            "max_long_value",
            "min_long_value",
            "timestamp",
            "count",
            "internal",
            "metadata"
    );

    // perm events statements
    private static final String insertPermEventSql = String.format(Locale.US,
            "%s (%s, %s, %s, %s, %s, %s, %s, %s) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
            "INSERT INTO perm_events",
            "event_id",
            "key",
            "value",
            "sum_long_value",
            "max_long_value",
            "min_long_value",
            "timestamp",
            "count"
    );

    /**
     * Bind the count delta, the new timestamp and then the event_id. A stored count of 3 with a
     * bound delta of 2 becomes 5, and the timestamp is overwritten rather than compared.
     */
    private static final String updatePermEventSql = String.format(Locale.US,
            "UPDATE %s SET %s = %s + ?, %s = ? WHERE %s = ?",
            "perm_events",
            "count",
            "count",
            "timestamp",
            "event_id"
    );

    /**
     * getStatementSql does not hand this string out, so it is read directly within the package. It
     * empties perm_events entirely.
     */
    static final String clearPermEventsSql = String.format(Locale.US,
            "DELETE FROM %s",
            "perm_events"
    );

    /**
     * Turns the matched rows into plain property rows. value and timestamp come from the two
     * bindings, count resets to 1, and the three long aggregates become NULL. The match is on key,
     * so every row with that key is rewritten.
     */
    private static final String updatePermPropertySql = String.format(Locale.US,
            "UPDATE %s SET %s = ?, %s = ?, %s = 1, %s = NULL, %s = NULL, %s = NULL WHERE %s = ?",
            "perm_events",
            "value",
            "timestamp",
            "count",
            "sum_long_value",
            "max_long_value",
            "min_long_value",
            "key"
    );

    /**
     * Bind six values: count delta, sum delta, max candidate, min candidate, timestamp and
     * event_id. Take a row with count 2, sum 10, max 7 and min 3, bound with 1, 4, 4, 4: it
     * becomes count 3, sum 14, max 7 and min 3. SQLite's multi-argument MAX and MIN return NULL
     * when any argument is NULL, so a NULL aggregate stays NULL.
     */
    private static final String updatePermEventLongSql = String.format(Locale.US,
            "UPDATE %s SET %s = %s + ?, %s = %s + ?, %s = MAX(%s, ?), %s = MIN(%s, ?), %s = ? WHERE %s = ?",
            "perm_events",
            "count",
            "count",
            "sum_long_value",
            "sum_long_value",
            "max_long_value",
            "max_long_value",
            "min_long_value",
            "min_long_value",
            "timestamp",
            "event_id"
    );

    // statistics and interval statements
    private static final String countTempEventsSql = String.format(Locale.US,
            "SELECT COUNT(*) FROM %s",
            "tmp_events"
    );

    private static final String countPermEventsSql = String.format(Locale.US,
            "SELECT COUNT(*) FROM %s",
            "perm_events"
    );

    /**
     * Returns NULL on an empty table, so readers must handle a null result.
     */
    private static final String selectMaxIdSql = String.format(Locale.US,
            "SELECT MAX(%s) FROM %s",
            "rowid",
            "tmp_events"
    );

    /**
     * Sets the flag on one row by rowid. This is the only statement here that writes interval_end.
     */
    private static final String markIntervalEndSql = String.format(Locale.US,
            "UPDATE %s SET %s = 1 WHERE %s = ?",
            "tmp_events",
            "interval_end",
            "rowid"
    );

    // endregion

    static String selectTempEvents(int limit) {
        // rowid is selected explicitly because SELECT * does not include it. Ties on timestamp are
        // ordered by rowid. The limit is written into the text with %d, not bound.
        return String.format(Locale.US,
                "SELECT %s, * FROM %s ORDER BY %s, %s ASC LIMIT %d",
                "rowid",
                "tmp_events",
                "timestamp",
                "rowid",
                limit
        );
    }

    static String selectAllPermEvents() {
        // Integer.MAX_VALUE as the limit returns every row in ascending timestamp order.
        return String.format(Locale.US,
                "SELECT * FROM %s ORDER BY %s ASC LIMIT %d",
                "perm_events",
                "timestamp",
                Integer.MAX_VALUE
        );
    }

    /**
     * There are three shapes. A null sessionId returns every row and ignores eventKey. A sessionId
     * alone filters the key column. Both together also filter the value column by eventKey. Each
     * embedded quote is doubled, so a"b is written as "a""b".
     */
    static String selectPermEvents(@Nullable String sessionId, @Nullable String eventKey) {
        final String result;
        if (sessionId == null) {
            result = String.format(Locale.US,
                    "SELECT * FROM %s ORDER BY %s ASC",
                    "perm_events",
                    "timestamp"
            );
        } else if (eventKey != null) {
            // double quotes are escaped so the values stay inside their literals
            result = String.format(Locale.US,
                    "SELECT * FROM %s WHERE %s = \"%s\" AND %s = \"%s\" ORDER BY %s ASC",
                    "perm_events",
                    "key",
                    sessionId.replace("\"", "\"\""),
                    "value",
                    eventKey.replace("\"", "\"\""),
                    "timestamp"
            );
        } else {
            result = String.format(Locale.US,
                    "SELECT * FROM %s WHERE %s = \"%s\" ORDER BY %s ASC",
                    "perm_events",
                    "key",
                    sessionId.replace("\"", "\"\""),
                    "timestamp"
            );
        }
        return result;
    }

    /**
     * The cursor factory is null, so the default is used. Because a custom error handler is
     * passed, Android's default handler, which deletes a corrupted database file, is not used;
     * corruption is only logged.
     */
    @Inject
    EventDbHelper(@NonNull Context context) {
        super(context, DB_NAME, null, DB_VERSION, new DatabaseErrorHandler() {
            @Override
            public void onCorruption(SQLiteDatabase dbObj) {
                FileLog.e(TAG, "events db has been corrupted");
            }
        });
    }

    /**
     * Runs only when the database file has no schema yet. tmp_events declares no primary key, so
     * its rows are addressed by rowid. perm_events has event_id as its primary key, so inserting
     * an existing event_id fails with a constraint error.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // create tmp_events table and index
        db.execSQL("CREATE TABLE " + DbEntry.TABLE_TMP_EVENTS + " (" +
                DbEntry.COLUMN_TMP_SESSION_ID + " TEXT NOT NULL, " +
                DbEntry.COLUMN_TMP_KEY + " TEXT NOT NULL, " +
                DbEntry.COLUMN_TMP_VALUE + " TEXT, " +
                DbEntry.COLUMN_TMP_SUM_LONG_VALUE + " INTEGER, " +
                DbEntry.COLUMN_TMP_MAX_LONG_VALUE + " INTEGER, " +
                DbEntry.COLUMN_TMP_MIN_LONG_VALUE + " INTEGER, " +
                DbEntry.COLUMN_TMP_TIMESTAMP + " INTEGER NOT NULL, " +
                DbEntry.COLUMN_TMP_COUNT + " INTEGER NOT NULL, " +
                DbEntry.COLUMN_TMP_INTERNAL + " INTEGER NOT NULL, " +
                DbEntry.COLUMN_TMP_METADATA + " TEXT, " +
                DbEntry.COLUMN_TMP_INTERVAL_END + " INTEGER " +
        ")");
        // Serves the ORDER BY timestamp in selectTempEvents.
        db.execSQL("CREATE INDEX IF NOT EXISTS " + DbEntry.TABLE_TMP_EVENTS_TIMESTAMP_INDEX + " ON " +
                DbEntry.TABLE_TMP_EVENTS + " (" + DbEntry.COLUMN_TMP_TIMESTAMP +
        ")");

        // create perm_events table and indices
        db.execSQL("CREATE TABLE " + DbEntry.TABLE_PERM_EVENTS + " (" +
                DbEntry.COLUMN_PERM_EVENT_ID + " TEXT NOT NULL, " +
                DbEntry.COLUMN_PERM_KEY + " TEXT NOT NULL, " +
                DbEntry.COLUMN_PERM_VALUE + " TEXT, " +
                DbEntry.COLUMN_PERM_SUM_LONG_VALUE + " INTEGER, " +
                DbEntry.COLUMN_PERM_MAX_LONG_VALUE + " INTEGER, " +
                DbEntry.COLUMN_PERM_MIN_LONG_VALUE + " INTEGER, " +
                DbEntry.COLUMN_PERM_TIMESTAMP + " INTEGER NOT NULL, " +
                DbEntry.COLUMN_PERM_COUNT + " INTEGER NOT NULL, " +
                "PRIMARY KEY (" + DbEntry.COLUMN_PERM_EVENT_ID + ")" +
        ")");
        // Serves timestamp ordering and the limited delete of the oldest perm rows.
        db.execSQL("CREATE INDEX IF NOT EXISTS " + DbEntry.TABLE_PERM_EVENTS_TIMESTAMP_INDEX + " ON " +
                DbEntry.TABLE_PERM_EVENTS + " (" + DbEntry.COLUMN_PERM_TIMESTAMP +
        ")");
        // Serves the key lookups, property updates and deletes by key.
        db.execSQL("CREATE INDEX IF NOT EXISTS " + DbEntry.TABLE_PERM_EVENTS_KEY_INDEX + " ON " +
                DbEntry.TABLE_PERM_EVENTS + " (" + DbEntry.COLUMN_PERM_KEY +
        ")");

        FileLog.d(TAG, "events db created");
    }

    /**
     * Neither hook does anything, so a change to DB_VERSION triggers them without altering
     * existing tables. Schema changes from onCreate reach only new database files.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

    /**
     * The default branch throws with the constant's name. That happens only if a constant is added
     * to SqlStatement without a matching case.
     */
    public static String getStatementSql(SqlStatement statement) {
        final String result;
        switch (statement) {
            case INSERT_TEMP_EVENT_STATEMENT: result = insertTempEventSql; break;
            case DELETE_TEMP_EVENT_STATEMENT: result = deleteTempEventSql; break;
            case DELETE_TEMP_EVENT_RANGE_STATEMENT: result = deleteTempEventRangeSql; break;
            case INSERT_PERM_EVENT_STATEMENT: result = insertPermEventSql; break;
            case UPDATE_PERM_EVENT_STATEMENT: result = updatePermEventSql; break;
            case UPDATE_PERM_EVENT_LONG_STATEMENT: result = updatePermEventLongSql; break;
            case SELECT_TEMP_EVENT_COUNT_STATEMENT: result = countTempEventsSql; break;
            case SELECT_PERM_EVENT_COUNT_STATEMENT: result = countPermEventsSql; break;
            case SELECT_MAX_ID_STATEMENT: result = selectMaxIdSql; break;
            case MARK_INTERVAL_END_STATEMENT: result = markIntervalEndSql; break;
            case DELETE_PERM_EVENT_STATEMENT: result = deletePermEventsLimitSql; break;
            case UPDATE_PERM_PROPERTY_STATEMENT: result = updatePermPropertySql; break;
            case DELETE_PERM_PROPERTY_STATEMENT: result = deletePermEventSql; break;
            default: throw new IllegalArgumentException(statement.name());
        }
        return result;
    }

    private static final String TAG = "EventDbHelper";

    // db properties
    private static final String DB_NAME = "collected_events.db";
    /**
     * SQLiteOpenHelper compares this value with the version stored in the file to decide between
     * onCreate, onUpgrade and onDowngrade.
     */
    private static final int DB_VERSION = 1;

    /**
     * These names are used only by onCreate. The SQL strings above repeat the same literals, so
     * renaming a table or column means changing both places.
     */
    private static final class DbEntry {

        // Table names
        private static final String TABLE_TMP_EVENTS = "tmp_events";
        private static final String TABLE_PERM_EVENTS = "perm_events";

        // Table indexes
        private static final String TABLE_TMP_EVENTS_TIMESTAMP_INDEX = "tmp_events_by_timestamp";
        private static final String TABLE_PERM_EVENTS_TIMESTAMP_INDEX = "perm_events_by_timestamp";
        private static final String TABLE_PERM_EVENTS_KEY_INDEX = "perm_events_by_key";

        // Column names(tmp_events)
        private static final String COLUMN_TMP_SESSION_ID = "session_id";
        private static final String COLUMN_TMP_KEY = "key";
        private static final String COLUMN_TMP_VALUE = "value";
        private static final String COLUMN_TMP_SUM_LONG_VALUE = "sum_long_value";
        private static final String COLUMN_TMP_MAX_LONG_VALUE = "max_long_value";
        private static final String COLUMN_TMP_MIN_LONG_VALUE = "min_long_value";
        private static final String COLUMN_TMP_TIMESTAMP = "timestamp";
        private static final String COLUMN_TMP_COUNT = "count";
        private static final String COLUMN_TMP_INTERNAL = "internal";
        private static final String COLUMN_TMP_METADATA = "metadata";
        private static final String COLUMN_TMP_INTERVAL_END = "interval_end";

        // Column names(perm_events)
        private static final String COLUMN_PERM_EVENT_ID = "event_id";
        private static final String COLUMN_PERM_KEY = "key";
        private static final String COLUMN_PERM_VALUE = "value";
        private static final String COLUMN_PERM_SUM_LONG_VALUE = "sum_long_value";
        private static final String COLUMN_PERM_MAX_LONG_VALUE = "max_long_value";
        private static final String COLUMN_PERM_MIN_LONG_VALUE = "min_long_value";
        private static final String COLUMN_PERM_TIMESTAMP = "timestamp";
        private static final String COLUMN_PERM_COUNT = "count";
    }
}
