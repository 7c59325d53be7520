/*
 * Stores push logic records under the storage key "notify_objects". They are versioned by
 * NOTIFY_OBJECTS_VERSION, and each entry has a one-week age limit.
 */
package ru.pelraro.lanrabex.logic.storage.push;

import androidx.annotation.NonNull;

import ru.pelraro.notify.core.storage.KeyValueStorage;
import ru.pelraro.notify.core.storage.ObjectContainer;

public class NotifyPushObjectContainer extends ObjectContainer<NotifyPushLogicData> {
    private static final long MAX_TTL = 7 * 24 * 60 * 60 * 1000L;    // week
    /**
     * Returned by getStorageVersion and saved under the version key alongside the objects.
     */
    public static final Integer NOTIFY_OBJECTS_VERSION = 4;

    public NotifyPushObjectContainer(@NonNull final KeyValueStorage storage) {
        super(storage);
    }

    @Override
    public String getStorageKey() {
        return "notify_objects";
    }

    @Override
    public String getStorageVersionKey() {
        return "notify_objects_version";
    }

    @Override
    public int getStorageVersion() {
        return NOTIFY_OBJECTS_VERSION;
    }

    @Override
    public Class<NotifyPushLogicData> getObjectClass() {
        return NotifyPushLogicData.class;
    }

    @Override
    public long getMaxTTL() {
        return MAX_TTL;
    }
}
