/*
 * Follows events through the event storage. New events are written to tmp_events.
 * EVENT_MANAGER_FIRST_REPORT uploads them grouped by day, aggregating same-day repeats. Uploaded
 * rows then move to perm_events. The storage's async queries are read through EventsListener
 * callbacks and a latch, and row counts come straight from the database file. Only keys starting
 * with Test are checked, as the SDK stores events of its own.
 */
package ru.pelraro.lanrabex.storage.eventsdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import ru.pelraro.lanrabex.testing.SdkProcess;
import ru.pelraro.notify.core.utils.components.BusMessageType;

@RunWith(RobolectricTestRunner.class)
public class EventStorageTest {
    /**
     * Milliseconds per day: 24 × 60 × 60 × 1000.
     */
    private static final long DAY = 86400000L;
    @Rule
    public final SdkProcess sdk = new SdkProcess();

    @Test
    public void eventsGoToTempTableThenUploadInDayGroupsThenToPermTable() throws Exception {
        // Both features are set to 1 after start and before the SDK's first use.
        sdk.startApi("notify_upload_events", "notify_save_events");
        sdk.component().settings.get().putValue("notify_use_aggregation", 1).commit();
        EventStorage storage = sdk.component().eventStorage.get();
        // Start of the day two days back, counted in whole days since the epoch. For now = 5.3
        // days, 5.3 / DAY truncates to 5, minus 2 is 3, so day = 3 × DAY.
        long day = (System.currentTimeMillis() / DAY - 2) * DAY;
        storage.addValueEvent("TestLevel", "5", null, "s1", null, 0, day + 10);
        // count gives -1 until the file and table exist, so the wait covers their creation.
        sdk.await("a row in tmp_events", () -> count("tmp_events", "key LIKE 'Test%'") == 1);
        // Same key, value and day as the first event but another session, so it should aggregate
        // with it.
        storage.addValueEvent("TestLevel", "5", null, "s2", null, 0, day + 20);
        // One day later, so it belongs to the next day's group.
        storage.addValueEvent("TestOpen", null, null, "s3", "{\"push_id\":\"p\"}", 0, day + DAY + 5);
        sdk.await("3 rows in tmp_events", () -> count("tmp_events", "key LIKE 'Test%'") == 3);
        assertEquals(3, mine(queryTemp(storage)).size());
        // tempCount reports every row, not only the Test ones.
        assertEquals(count("tmp_events", "1"), tempCount(storage));

        sdk.post(BusMessageType.EVENT_MANAGER_FIRST_REPORT);
        String path = "/api/instance/" + sdk.instanceId() + "/events";
        JSONArray groups = new JSONObject(sdk.awaitRequest(null, path, "").body).getJSONArray("groups");
        List<String> seen = new ArrayList<>();
        for (int i = 0; i < groups.length(); i++) {
            JSONObject group = groups.getJSONObject(i);
            JSONArray events = group.getJSONArray("events");
            for (int j = 0; j < events.length(); j++) {
                JSONObject event = events.getJSONObject(j);
                if (event.getString("name").startsWith("Test")) {
                    // Builds name/value/count/type/storage/day index/session_count. optString
                    // gives an empty string for TestOpen, which has no value.
                    seen.add(event.getString("name") + "/" + event.optString("value") + "/" + event.getInt("count")
                            + "/" + event.getString("type") + "/" + event.getString("storage")
                            + "/" + group.getJSONObject("interval").getLong("from") / DAY
                            + "/" + group.getInt("session_count"));
                }
            }
        }
        // Same day and same event: aggregated into one with count 2; the next day starts a group.
        assertEquals(2, seen.size());
        // TestLevel: two events aggregated to count 2 in the first day's group, from sessions s1
        // and s2, so session_count is 2.
        assertTrue(seen.toString(), seen.contains("TestLevel/5/2/user/event/" + day / DAY + "/2"));
        assertTrue(seen.toString(), seen.contains("TestOpen//1/user/event/" + (day / DAY + 1) + "/1"));

        // Aggregation keeps two perm rows for three events: the TestLevel row carries count 2.
        sdk.await("temp rows moved to perm_events", () -> count("tmp_events", "key LIKE 'Test%'") == 0
                && count("perm_events", "key LIKE 'Test%'") == 2);
        assertEquals(1, count("perm_events", "key = 'TestLevel' AND count = 2"));
        assertEquals(0, mine(queryTemp(storage)).size());
        assertEquals(count("tmp_events", "1"), tempCount(storage));
    }

    /**
     * Gets the count from queryTempEvents and waits at most 10 s. On error nothing is added, so
     * get(0) throws and the test fails.
     */
    private long tempCount(EventStorage storage) throws InterruptedException {
        List<Long> result = new ArrayList<>();
        CountDownLatch done = new CountDownLatch(1);
        storage.queryTempEvents(new EventsListener() {
            @Override
            public void onCompleted(long count, List<Event> events) {
                result.add(count);
                done.countDown();
            }

            @Override
            public void onError(Exception e) {
                done.countDown();
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return result.get(0);
    }

    private List<Event> queryTemp(EventStorage storage) throws InterruptedException {
        List<Event> result = new ArrayList<>();
        CountDownLatch done = new CountDownLatch(1);
        // Up to 1000 temp events; the reported nextId is not used.
        storage.queryTempEventsLimited(1000, null, new EventsListener() {
            @Override
            public void onCompleted(long nextId, List<Event> events) {
                result.addAll(events);
                done.countDown();
            }

            @Override
            public void onError(Exception e) {
                done.countDown();
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return result;
    }

    private static List<Event> mine(List<Event> events) {
        List<Event> result = new ArrayList<>();
        for (Event event : events) {
            if (event.getKey().startsWith("Test")) {
                result.add(event);
            }
        }
        return result;
    }

    /** Rows in the storage's own database file; -1 while the SDK has not created it yet. */
    private int count(String table, String where) {
        // Opens the file read-only for each call and closes it again. where is spliced into the
        // SQL, so "1" counts every row. A missing table raises SQLiteException and also gives -1.
        java.io.File file = sdk.context.getDatabasePath("collected_events.db");
        if (!file.exists()) {
            return -1;
        }
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + table + " WHERE " + where, null)) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        } catch (SQLiteException e) {
            return -1;
        } finally {
            db.close();
        }
    }
}
