/*
 * Declares the event store plugin: single events added by key or from a parameter map, each with
 * metadata, session id, flags and timestamp; batch saving; clearing; and reads and removals that
 * take an EventsListener and return nothing.
 */
package ru.pelraro.lanrabex.storage.eventsdb;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.List;
import java.util.Map;

import ru.pelraro.notify.core.api.ApiPlugin;

public interface EventsStorage extends ApiPlugin {

    void addEvent (@NonNull String key, @Nullable Object value,
                          @NonNull String metadata, @Nullable String sessionId, int flags, long eventTs);

    void addEventWithParams (@NonNull Map<String, Object> autoEvent, @NonNull String metadata, @Nullable String sessionId, int flags, long eventTs);

    void saveEvents(@NonNull List<Event> events);

    void clear();

    void getEvents(@NonNull EventsListener listener);

    /**
     * count and the optional events list together describe what to remove.
     */
    void removeEvents(int count, @Nullable List<Event> events, @NonNull EventsListener listener);

    void getEventsByKey(@Nullable String key, @Nullable String sessionId, @NonNull EventsListener listener);


}
