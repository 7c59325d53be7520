/*
 * Configures an ObjectContainer for in-app records. It supplies the storage key and version key,
 * declares format version 2 and the stored class, and sets the maximum TTL to one week.
 */
package ru.pelraro.lanrabex.logic.storage.inapp;

import android.text.format.DateUtils;

import androidx.annotation.NonNull;

import ru.pelraro.notify.core.storage.KeyValueStorage;
import ru.pelraro.notify.core.storage.ObjectContainer;

public class NotifyInAppObjectContainer extends ObjectContainer<NotifyInAppLogicData> {
    /**
     * This format version is reported through getStorageVersion, where it is unboxed to int.
     */
    private static final Integer NOTIFY_INAPP_OBJECTS_VERSION = 2;

    public NotifyInAppObjectContainer(@NonNull KeyValueStorage storage) {
        super(storage);
    }

    @Override
    public String getStorageKey() {
        // These keys differ from the push container's, so the two containers keep separate entries
        // in the same storage.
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

    /**
     * 7 days times 86,400,000 ms per day gives 604,800,000 ms.
     */
    @Override
    public long getMaxTTL() {
        // 1 week
        return 7 * DateUtils.DAY_IN_MILLIS;
    }
}
