/*
 * Stores in-app logic records under their own storage and version keys, with version 2. Entries
 * have a one-week age limit.
 */
package ru.pelraro.lanrabex.logic.storage.inapp;

import androidx.annotation.NonNull;

import ru.pelraro.notify.core.storage.KeyValueStorage;
import ru.pelraro.notify.core.storage.ObjectContainer;

public class NotifyInAppObjectContainer extends ObjectContainer<NotifyInAppLogicData> {
    /**
     * 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms, one week.
     */
    private static final long MAX_TTL = 7 * 24 * 60 * 60 * 1000L;
    public static final Integer NOTIFY_INAPP_OBJECTS_VERSION = 2;

    public NotifyInAppObjectContainer(@NonNull KeyValueStorage storage) {
        super(storage);
    }

    @Override
    public String getStorageKey() {
        return "notify_inapp_objects";
    }

    @Override
    public String getStorageVersionKey() {
        return "notify_inapp_objects_version";
    }

    @Override
    public int getStorageVersion() {
        return NOTIFY_INAPP_OBJECTS_VERSION;
    }

    @Override
    public Class<NotifyInAppLogicData> getObjectClass() {
        return NotifyInAppLogicData.class;
    }

    @Override
    public long getMaxTTL() {
        return MAX_TTL;
    }
}
