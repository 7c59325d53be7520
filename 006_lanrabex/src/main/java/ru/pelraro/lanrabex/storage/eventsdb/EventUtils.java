/*
 * Creates a named event with optional string data, giving each call a new random UUID and the
 * current wall-clock time.
 */
package ru.pelraro.lanrabex.storage.eventsdb;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.UUID;

public class EventUtils {
    public static Event createSimpleEvent(@NonNull final String eventName, @Nullable final String eventData) {
        return Event.createValueEvent(eventName, eventData, UUID.randomUUID().toString(), null, 0, System.currentTimeMillis());
    }
}
