/*
 * Opens the SQLite file collected_events.db at version 1 and supplies all the SQL the events store
 * runs against it. Incoming events go into tmp_events, addressed by SQLite's implicit rowid;
 * perm_events holds one row per event_id with a running count and, for numeric events, sum, max
 * and min. Fixed statements are built once as constants and handed out by StatementType through
 * getStatementSql for callers to compile and bind. The query builders format SELECTs whose column
 * order Event.fromCursor and Event.fromShortCursor read by index.
 */
package ru.pelraro.lanrabex.storage.eventsdb;

import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Locale;

import javax.inject.Inject;

import ru.pelraro.notify.core.utils.FileLog;

public final class EventDbHelper extends SQLiteOpenHelper {

	private static final String TEMP_EVENTS_TABLE = "tmp_events";
	private static final String PERM_EVENTS_TABLE = "perm_events";

	private static final String EVENT_ID = "event_id";
	/**
	 * SQLite's implicit row id for tmp_events, which declares no key of its own; the temp
	 * statements address rows by it.
	 */
	private static final String ROWID = "rowid";

	private static final String SESSION_ID = "session_id";
	private static final String EVENT_KEY = "key";
	private static final String EVENT_VALUE = "value";
	private static final String SUM_VALUE = "sum_long_value";
	private static final String MAX_VALUE = "max_long_value";
	private static final String MIN_VALUE = "min_long_value";
	private static final String INTERNAL = "internal";
	private static final String TIMESTAMP = "timestamp";
	private static final String METADATA = "metadata";
	private static final String DIALOG_COUNT = "count";
	private static final String INTERVAL_END = "interval_end";

	/**
	 * Keys for getStatementSql; each constant maps to one prebuilt SQL string.
	 */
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
		DELETE_PERM_PROPERTY_STATEMENT;
	}

	private static final String deleteTempEventSql = String.format(Locale.US, "DELETE FROM %s WHERE %s = ?",
			TEMP_EVENTS_TABLE,
			ROWID);

	/**
	 * Bind the lowest rowid first and the highest second; both ends are inclusive.
	 */
	private static final String deleteTempEventRangeSql = String.format(Locale.US, "DELETE FROM %s WHERE %s >= ? AND %s <= ?",
			TEMP_EVENTS_TABLE,
			ROWID,
			ROWID);

	/**
	 * Deletes the N oldest perm rows by timestamp, where N is the single bound argument.
	 */
	private static final String deletePermEventSql = String.format(Locale.US,
			"DELETE FROM %s WHERE %s IN (SELECT %s FROM %s ORDER BY %s ASC LIMIT ?)",
			PERM_EVENTS_TABLE,
			EVENT_ID, EVENT_ID, PERM_EVENTS_TABLE,
			TIMESTAMP);

	private static final String deletePermPropertySql = String.format(Locale.US, "DELETE FROM %s WHERE %s = ?",
			PERM_EVENTS_TABLE,
			EVENT_KEY);

	/**
	 * Package-visible, unlike the other statements, and not reachable through StatementType.
	 */
	static final String clearPermEventsSql = String.format(Locale.US, "DELETE FROM %s",
			PERM_EVENTS_TABLE);


	/**
	 * Binds in column-list order: session, key, value, sum, max, min, timestamp, count, internal,
	 * metadata; interval_end stays NULL.
	 */
	private static final String insertTempEventSql = String.format(Locale.US,
			"INSERT INTO %s (%s, %s, %s, %s, %s, %s, %s, %s, %s, %s) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
			TEMP_EVENTS_TABLE,
			SESSION_ID,
			EVENT_KEY,
			EVENT_VALUE,
			SUM_VALUE,
			MAX_VALUE,
			MIN_VALUE,
			TIMESTAMP,
			DIALOG_COUNT,
			INTERNAL,
			METADATA);

	/**
	 * Binds in this order: event_id, key, value, sum, max, min, timestamp, count.
	 */
	private static final String insertPermEventSql = String.format(Locale.US,
			"INSERT INTO %s (%s, %s, %s, %s, %s, %s, %s, %s) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
			PERM_EVENTS_TABLE,
			EVENT_ID,
			EVENT_KEY,
			EVENT_VALUE,
			SUM_VALUE,
			MAX_VALUE,
			MIN_VALUE,
			TIMESTAMP,
			DIALOG_COUNT);

	/**
	 * Adds the first argument to count, sets timestamp to the second and matches event_id against
	 * the third.
	 */
	private static final String updatePermEventSql = String.format(Locale.US, "UPDATE %s SET %s = %s + ?, %s = ? WHERE %s = ?",
			PERM_EVENTS_TABLE,
			DIALOG_COUNT,
			DIALOG_COUNT,
			TIMESTAMP,
			EVENT_ID);

	/**
	 * Replaces a property by key: it sets the new value and timestamp, resets count to 1 and
	 * clears the three aggregates.
	 */
	private static final String updatePermPropertySql = String.format(Locale.US,
			"UPDATE %s SET %s = ?, %s = ?, %s = 1, %s = NULL, %s = NULL, %s = NULL WHERE %s = ?",
			PERM_EVENTS_TABLE,
			EVENT_VALUE,
			TIMESTAMP,
			DIALOG_COUNT,
			SUM_VALUE,
			MAX_VALUE,
			MIN_VALUE,
			EVENT_KEY);

	/**
	 * Folds a numeric reading into an existing row. Example: a row with count 2, sum 10, max 7 and
	 * min 3, bound with 1, 4, 4, 4, a timestamp and the id, becomes count 3, sum 14, max 7 and min
	 * 3.
	 */
	private static final String updatePermEventLongSql = String.format(Locale.US,
			"UPDATE %s SET %s = %s + ?, %s = %s + ?, %s = MAX(%s, ?), %s = MIN(%s, ?), %s = ? WHERE %s = ?",
			PERM_EVENTS_TABLE,
			DIALOG_COUNT, DIALOG_COUNT,
			SUM_VALUE, SUM_VALUE,
			MAX_VALUE, MAX_VALUE,
			MIN_VALUE, MIN_VALUE,
			TIMESTAMP,
			EVENT_ID);

	private static final String selectTempEventCountSql = String.format(Locale.US, "SELECT COUNT(*) FROM %s", TEMP_EVENTS_TABLE);

	private static final String selectPermEventCountSql = String.format(Locale.US, "SELECT COUNT(*) FROM %s", PERM_EVENTS_TABLE);

	/**
	 * Yields NULL while tmp_events is empty.
	 */
	private static final String selectMaxIdSql = String.format(Locale.US, "SELECT MAX(%s) FROM %s", ROWID, TEMP_EVENTS_TABLE);

	/**
	 * Sets interval_end to 1 on one temp row, which fromCursor then reads as true.
	 */
	private static final String markIntervalEndSql = String.format(Locale.US, "UPDATE %s SET %s = 1 WHERE %s = ?", TEMP_EVENTS_TABLE, INTERVAL_END, ROWID);

	/**
	 * Selecting rowid first puts it at index 0, ahead of the table columns, as fromCursor expects.
	 * Rows with equal timestamps come out in rowid order, so batches come out in a stable order;
	 * the limit is written into the SQL as a number.
	 */
	static String buildSelectTempEventsQuery(int limit) {
		return String.format(Locale.US, "SELECT %s, * FROM %s ORDER BY %s, %s ASC LIMIT %d",
				ROWID, TEMP_EVENTS_TABLE, TIMESTAMP, ROWID, limit);
	}

	/**
	 * The LIMIT of Integer.MAX_VALUE returns every perm row, oldest first.
	 */
	static String buildSelectAllPermEventsQuery() {
		return String.format(Locale.US, "SELECT * FROM %s ORDER BY %s ASC LIMIT %d",
				PERM_EVENTS_TABLE, TIMESTAMP, Integer.MAX_VALUE);
	}

	/**
	 * A null key returns every row; a key with a null value filters on the key alone rather than
	 * matching a NULL value.
	 */
	static String buildSelectPermEventsQuery(@Nullable String key, @Nullable String value) {
		if (key == null) {
			return String.format(Locale.US, "SELECT * FROM %s ORDER BY %s ASC",
					PERM_EVENTS_TABLE,
					TIMESTAMP);
		} else {
			// key and value are escaped as SQL string literals
			if (value != null) {
				return String.format(Locale.US, "SELECT * FROM %s WHERE %s = %s AND %s = %s ORDER BY %s ASC",
						PERM_EVENTS_TABLE,
						EVENT_KEY, DatabaseUtils.sqlEscapeString(key),
						EVENT_VALUE, DatabaseUtils.sqlEscapeString(value),
						TIMESTAMP);
			} else {
				return String.format(Locale.US, "SELECT * FROM %s WHERE %s = %s ORDER BY %s ASC",
						PERM_EVENTS_TABLE,
						EVENT_KEY, DatabaseUtils.sqlEscapeString(key),
						TIMESTAMP);
			}
		}
	}

	@Inject
	EventDbHelper(@NonNull final Context context) {
		// With this handler, corruption is only logged and no other action is taken here.
		super(context, "collected_events.db", null, 1, new DatabaseErrorHandler() {
			@Override
			public void onCorruption(SQLiteDatabase db) {
				FileLog.e(EventDbHelper.class.getSimpleName(), "events db has been corrupted");
			}
		});
	}

	/**
	 * Both tables get a timestamp index for the ordered selects, and perm_events is also indexed
	 * by key for the lookups and deletes by key.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(
				"CREATE TABLE " + TEMP_EVENTS_TABLE + " ("
						+ SESSION_ID + " TEXT NOT NULL, "
						+ EVENT_KEY + " TEXT NOT NULL, "
						+ EVENT_VALUE + " TEXT, "
						+ SUM_VALUE + " INTEGER, "
						+ MAX_VALUE + " INTEGER, "
						+ MIN_VALUE + " INTEGER, "
						+ TIMESTAMP + " INTEGER NOT NULL, "
						+ DIALOG_COUNT + " INTEGER NOT NULL, "
						+ INTERNAL + " INTEGER NOT NULL, "
						+ METADATA + " TEXT, "
						+ INTERVAL_END + " INTEGER )");
		db.execSQL("CREATE INDEX IF NOT EXISTS " + TEMP_EVENTS_TABLE + "_by_" + TIMESTAMP
				+ " ON " + TEMP_EVENTS_TABLE + " (" + TIMESTAMP + ")");

		// event_id is a TEXT primary key, so a second insert with the same id violates the
		// constraint; the update statements address that row by its id.
		db.execSQL(
				"CREATE TABLE " + PERM_EVENTS_TABLE + " ("
						+ EVENT_ID + " TEXT NOT NULL, "
						+ EVENT_KEY + " TEXT NOT NULL, "
						+ EVENT_VALUE + " TEXT, "
						+ SUM_VALUE + " INTEGER, "
						+ MAX_VALUE + " INTEGER, "
						+ MIN_VALUE + " INTEGER, "
						+ TIMESTAMP + " INTEGER NOT NULL, "
						+ DIALOG_COUNT + " INTEGER NOT NULL, "
						+ "PRIMARY KEY (" + EVENT_ID + "))");
		db.execSQL("CREATE INDEX IF NOT EXISTS " + PERM_EVENTS_TABLE + "_by_" + TIMESTAMP
				+ " ON " + PERM_EVENTS_TABLE + " (" + TIMESTAMP + ")");
		db.execSQL("CREATE INDEX IF NOT EXISTS " + PERM_EVENTS_TABLE + "_by_" + EVENT_KEY
				+ " ON " + PERM_EVENTS_TABLE + " (" + EVENT_KEY + ")");
		FileLog.d(EventDbHelper.class.getSimpleName(), "events db created");
	}

	/**
	 * Nothing runs here, so raising the version passed to super leaves existing tables as they
	 * are.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * The empty override means that opening with a lower version leaves the schema untouched
	 * instead of raising the base class's default error.
	 */
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Maps a statement type to its SQL string; a constant added to StatementType without a case
	 * here reaches the default branch and throws IllegalArgumentException with its name.
	 */
	public static String getStatementSql(StatementType type) {
		switch (type) {
			case INSERT_TEMP_EVENT_STATEMENT:
				return insertTempEventSql;

			case DELETE_TEMP_EVENT_STATEMENT:
				return deleteTempEventSql;

			case DELETE_TEMP_EVENT_RANGE_STATEMENT:
				return deleteTempEventRangeSql;

			case INSERT_PERM_EVENT_STATEMENT:
				return insertPermEventSql;

			case UPDATE_PERM_EVENT_STATEMENT:
				return updatePermEventSql;

			case UPDATE_PERM_EVENT_LONG_STATEMENT:
				return updatePermEventLongSql;

			case SELECT_TEMP_EVENT_COUNT_STATEMENT:
				return selectTempEventCountSql;

			case SELECT_PERM_EVENT_COUNT_STATEMENT:
				return selectPermEventCountSql;

			case SELECT_MAX_ID_STATEMENT:
				return selectMaxIdSql;

			case MARK_INTERVAL_END_STATEMENT:
				return markIntervalEndSql;

			case DELETE_PERM_EVENT_STATEMENT:
				return deletePermEventSql;

			case UPDATE_PERM_PROPERTY_STATEMENT:
				return updatePermPropertySql;

			case DELETE_PERM_PROPERTY_STATEMENT:
				return deletePermPropertySql;

			default:
				throw new IllegalArgumentException(type.name());
		}
	}
}
