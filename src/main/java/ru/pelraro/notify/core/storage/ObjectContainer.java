/*
 * Caches the decoded map in memory after the first load(), which every public method goes through;
 * load(), save() and the writing methods synchronize on the container. Each item is stored as its
 * own JSON string inside a JSON object of strings. save() rewrites that whole object, together
 * with the version, after every change.
 */
package ru.pelraro.notify.core.storage;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import ru.pelraro.notify.core.utils.FileLog;
import com.google.gson.JsonParseException;
import ru.pelraro.notify.core.utils.json.JsonParser;

/**
 * A key-to-object map kept in a KeyValueStorage as JSON under getStorageKey(), with
 * getStorageVersion() under getStorageVersionKey(). It is read on first use: data of another
 * version is dropped, and so are items older than getMaxTTL(). Every change is written back.
 */
public abstract class ObjectContainer<T extends PersistableObject> {

    private static final String TAG = "ObjectContainer";

    private final KeyValueStorage storage;
    /**
     * Null until the first load(); after that it is the one live copy that save() serialises.
     */
    private HashMap<String, T> objects;

    public ObjectContainer(@NonNull KeyValueStorage storage) {
        this.storage = storage;
    }

    protected abstract String getStorageKey();

    protected abstract String getStorageVersionKey();

    protected abstract int getStorageVersion();

    protected abstract Class<T> getObjectClass();

    protected abstract long getMaxTTL();

    @Nullable
    public T get(@NonNull String key) {
        return load().get(key);
    }

    public synchronized void put(@NonNull String key, @NonNull T value) {
        load().put(key, value);
        save();
    }

    @Nullable
    public synchronized T remove(@NonNull String key) {
        T removed = load().remove(key);
        // Removing a missing key writes nothing.
        if (removed != null) {
            save();
        }
        return removed;
    }

    public boolean contains(@NonNull String key) {
        return load().containsKey(key);
    }

    public Collection<T> values() {
        // A live view of the cached map, not a copy.
        return load().values();
    }

    public int size() {
        return load().size();
    }

    public boolean isEmpty() {
        return load().isEmpty();
    }

    public synchronized void clear() {
        load().clear();
        save();
    }

    private synchronized HashMap<String, T> load() {
        if (objects != null) {
            return objects;
        }
        objects = new HashMap<>();
        Integer version = storage.getIntegerValue(getStorageVersionKey(), null);
        String json = storage.getValue(getStorageKey());
        if (json == null) {
            return objects;
        }
        // Data stored under another version, or under none, is never parsed: saving the empty map
        // overwrites it and records the current version.
        if (version == null || version != getStorageVersion()) {
            save();
            return objects;
        }
        boolean expired = false;
        try {
            //noinspection unchecked
            Map<String, String> stored = JsonParser.fromJson(json, HashMap.class);
            // Items stamped before now minus the TTL are dropped; with a one-day TTL, an item
            // stored 25 hours ago is discarded and the map is saved again without it.
            long oldest = System.currentTimeMillis() - getMaxTTL();
            for (Map.Entry<String, String> entry : stored.entrySet()) {
                T object = JsonParser.fromJson(entry.getValue(), getObjectClass());
                if (object.getTimestamp() < oldest) {
                    expired = true;
                } else {
                    objects.put(entry.getKey(), object);
                }
            }
        } catch (JsonParseException | ClassCastException e) {
            // Malformed JSON or a wrong shape discards every item and rewrites the storage empty,
            // so the same data is not parsed again.
            FileLog.e(TAG, "Failed to restore " + getStorageKey(), e);
            objects.clear();
            expired = true;
        }
        if (expired) {
            save();
        }
        return objects;
    }

    private synchronized void save() {
        HashMap<String, String> stored = new HashMap<>();
        for (Map.Entry<String, T> entry : objects.entrySet()) {
            stored.put(entry.getKey(), JsonParser.toJson(entry.getValue()));
        }
        // The version is written next to the data on every save, so the next load passes the
        // version check.
        storage.putValue(getStorageKey(), JsonParser.toJson(stored))
                .putValue(getStorageVersionKey(), getStorageVersion())
                .commit();
    }
}
