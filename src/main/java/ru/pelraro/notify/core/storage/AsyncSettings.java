/*
 * Keeps a string map in memory that mirrors one SharedPreferences file, plus a second map of edits
 * not yet persisted. putValue updates both maps under the object's monitor. commit reschedules the
 * writer on the ApiManager dispatcher, while commitSync cancels it and writes at once; both drain
 * pending into one editor through write().
 */
package ru.pelraro.notify.core.storage;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

import ru.pelraro.notify.core.api.ApiManager;

/**
 * KeyValueStorage on the SharedPreferences of the given name. Values are kept in memory, so a
 * change is visible at once; commit() writes the pending changes on the library worker thread
 * after the given delay, so changes made meanwhile go out in one write.
 */
public class AsyncSettings implements KeyValueStorage {

    private final ApiManager apiManager;
    private final SharedPreferences preferences;
    private final int delayMs;

    /**
     * Seeded in the constructor from every non-null stored entry via toString(), so a non-string
     * preference such as an int 5 reads back as "5".
     */
    private final Map<String, String> values = new HashMap<>();
    /**
     * Changes not written yet; a null value is a removal.
     */
    private final Map<String, String> pending = new HashMap<>();

    /**
     * Locking the outer instance keeps pending from changing while write() drains it; apply() then
     * leaves the disk write to SharedPreferences in the background.
     */
    private final Runnable writer = new Runnable() {
        @Override
        public void run() {
            synchronized (AsyncSettings.this) {
                write().apply();
            }
        }
    };

    public AsyncSettings(@NonNull ApiManager apiManager, @NonNull Context context,
                         @NonNull String storageName, int delayMs) {
        this.apiManager = apiManager;
        this.preferences = context.getSharedPreferences(storageName, Context.MODE_PRIVATE);
        this.delayMs = delayMs;
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            if (entry.getValue() != null) {
                values.put(entry.getKey(), entry.getValue().toString());
            }
        }
    }

    @Nullable
    @Override
    public synchronized String getValue(@NonNull String key) {
        return values.get(key);
    }

    @Override
    public KeyValueStorage putValue(@NonNull String key, long value) {
        return putValue(key, Long.toString(value));
    }

    @Override
    public KeyValueStorage putValue(@NonNull String key, int value) {
        return putValue(key, Integer.toString(value));
    }

    /**
     * A null value removes the key.
     */
    @Override
    public synchronized KeyValueStorage putValue(@NonNull String key, @Nullable String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
        // A removal is recorded here too, with a null value, so write() turns it into
        // editor.remove instead of losing it.
        pending.put(key, value);
        return this;
    }

    @Override
    public KeyValueStorage removeValue(@NonNull String key) {
        return putValue(key, null);
    }

    @Override
    public void commit() {
        // Cancelling first merges repeated commits into one: with a 500 ms delay, commits at 0 and
        // 300 ms write once, at about 800 ms.
        apiManager.getDispatcher().removeCallbacks(writer);
        apiManager.getDispatcher().postDelayed(writer, delayMs);
    }

    @Override
    public synchronized void commitSync() {
        // The queued delayed write is dropped because this call already flushes every pending
        // change, and commit() blocks until the file is written.
        apiManager.getDispatcher().removeCallbacks(writer);
        write().commit();
    }

    private synchronized SharedPreferences.Editor write() {
        SharedPreferences.Editor editor = preferences.edit();
        for (Map.Entry<String, String> entry : pending.entrySet()) {
            if (entry.getValue() == null) {
                editor.remove(entry.getKey());
            } else {
                editor.putString(entry.getKey(), entry.getValue());
            }
        }
        // Cleared once copied into the editor, so the next write carries only later changes.
        pending.clear();
        return editor;
    }
}
