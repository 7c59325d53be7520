/*
 * Configures an ObjectContainer for push records. It supplies the storage key and version key,
 * declares format version 4 and the stored class, and sets the maximum TTL to one week.
 */
package ru.pelraro.lanrabex.logic.storage.push;

import android.text.format.DateUtils;

import androidx.annotation.NonNull;

import ru.pelraro.notify.core.storage.KeyValueStorage;
import ru.pelraro.notify.core.storage.ObjectContainer;

public class NotifyPushObjectContainer extends ObjectContainer<NotifyPushLogicData> {
    /**
     * This format version is reported through getStorageVersion and is independent of the in-app
     * container's version 2.
     */
    private static final Integer NOTIFY_OBJECTS_VERSION = 4;

    public NotifyPushObjectContainer(@NonNull KeyValueStorage storage) {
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

    /**
     * Seven times DAY_IN_MILLIS gives 604,800,000 ms, the same limit as for in-app records.
     */
    @Override
    public long getMaxTTL() {
        // 1 week
        return 7 * DateUtils.DAY_IN_MILLIS;
    }
}
