/*
 * Stores banner logic records under their own storage and version keys, with version 1. Entries
 * use the same one-week age limit as the other containers.
 */
package ru.pelraro.lanrabex.logic.storage.banner;

import androidx.annotation.NonNull;

import ru.pelraro.notify.core.storage.KeyValueStorage;
import ru.pelraro.notify.core.storage.ObjectContainer;

public class NotifyBannerObjectContainer extends ObjectContainer<NotifyBannerLogicData> {
    public static final Integer NOTIFY_BANNER_OBJECTS_VERSION = 1;
    /**
     * 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms, one week. The long suffix makes the final multiply
     * run in long arithmetic.
     */
    private static final long MAX_TTL = 7 * 24 * 60 * 60 * 1000L;

    public NotifyBannerObjectContainer(@NonNull KeyValueStorage storage) {
        super(storage);
    }

    @Override
    public String getStorageKey() {
        return "notify_banner_objects";
    }

    @Override
    public String getStorageVersionKey() {
        return "notify_banner_objects_version";
    }

    @Override
    public int getStorageVersion() {
        return NOTIFY_BANNER_OBJECTS_VERSION;
    }

    @Override
    public Class<NotifyBannerLogicData> getObjectClass() {
        return NotifyBannerLogicData.class;
    }

    @Override
    public long getMaxTTL() {
        return MAX_TTL;
    }
}
