/*
 * Builds a test Event from a name, content and timestamp, filling the rest with a fresh random
 * UUID string, two nulls and a zero.
 */
package ru.pelraro.lanrabex.debug.storage.eventsdb;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.UUID;

import ru.pelraro.lanrabex.storage.eventsdb.Event;

public class EventUtils {

    public static Event createSimpleEvent(@NonNull String eventName, @Nullable String eventContent, long timeStamp) {
        return Event.createValueEvent(eventName, eventContent, null, UUID.randomUUID().toString(), null, 0, timeStamp);
    }
}
