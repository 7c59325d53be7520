/*
 * Versioned container of InAppObject entries kept in a key-value storage, giving ObjectContainer
 * its storage key, version key, version number, element class and maximum entry lifetime.
 */
package ru.pelraro.lanrabex.storage;

import android.support.annotation.NonNull;

import ru.pelraro.lanrabex.inapp.InAppObject;
import ru.pelraro.notify.core.storage.KeyValueStorage;
import ru.pelraro.notify.core.storage.ObjectContainer;

public final class NotifyObjectStorage extends ObjectContainer<InAppObject> {

    private static final Integer storageVersion = 1;

    public NotifyObjectStorage(@NonNull KeyValueStorage keyValueStorage) {
        super(keyValueStorage);
    }

    protected final String getStorageKey() {
        return "notify_objects";
    }

    protected final String getStorageVersionKey() {
        return "notify_objects_version";
    }

    protected final int getStorageVersion() {
        return storageVersion;
    }

    protected final Class<InAppObject> getObjectClass() {
        return InAppObject.class;
    }

    // seven days in milliseconds
    protected final long getMaxTTL() {
        // Worked out as 7 × 24 × 60 × 60 × 1000 = 604800000; the literal fits in an int and widens
        // to the long return type.
        return 604800000;
    }
}
