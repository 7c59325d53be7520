/*
 * Configures a generic object container for cached in-app objects: the storage key and version key
 * they are kept under, the version number, the class they deserialize to, and a maximum age.
 */
package ru.pelraro.lanrabex.inapp.cache;

import android.support.annotation.NonNull;

import ru.pelraro.notify.core.storage.KeyValueStorage;
import ru.pelraro.notify.core.storage.ObjectContainer;

public final class InAppObjectContainer extends ObjectContainer<InAppCachedObject> {

    /**
     * Returned by getStorageVersion, so changing it changes the version this container reports for
     * its stored data.
     */
    private static final Integer storageVersion = 2;

    public InAppObjectContainer(@NonNull KeyValueStorage storage) {
        super(storage);
    }

    @Override
    protected final String getStorageKey() {
        return "notify_inapp_objects";
    }

    @Override
    protected final String getStorageVersionKey() {
        return "notify_inapp_objects_version";
    }

    @Override
    protected final int getStorageVersion() {
        return storageVersion;
    }

    @Override
    protected final Class<InAppCachedObject> getObjectClass() {
        return InAppCachedObject.class;
    }

    @Override
    protected final long getMaxTTL() {
        // 7 days
        return 604800000L;
    }
}
