/*
 * Builds a standalone Event of a given type and optional data, stamped with a fresh random UUID
 * string id and the current wall-clock time in milliseconds.
 */
package ru.pelraro.lanrabex.debug.storage.eventsdb;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.UUID;

import ru.pelraro.lanrabex.storage.eventsdb.Event;

public class EventUtils {

    public static Event createSimpleEvent(@NonNull String type, @Nullable String data) {
        final String id = UUID.randomUUID().toString();
        final long timestamp = System.currentTimeMillis();
        return Event.obtain(type, data, id, null, 0, timestamp);
    }
}
