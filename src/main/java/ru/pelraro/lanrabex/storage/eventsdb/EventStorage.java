/*
 * Declares the storage operations for events: recording single values or value maps, saving
 * prepared Event lists, flushing, and reading temporary or permanent events, where each query
 * takes an EventsListener instead of returning a result.
 */
package ru.pelraro.lanrabex.storage.eventsdb;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;
import java.util.Map;

import ru.pelraro.notify.core.api.ApiPlugin;

public interface EventStorage extends ApiPlugin {

    /**
     * Takes the same inputs as Event.createValueEvent.
     */
    void addValueEvent(@NonNull String key,
                       @Nullable Object value,
                       @Nullable Map<String, String> propertyMap,
                       @NonNull String sessionId,
                       @Nullable String metadata,
                       int internalFlags,
                       long timestamp);

    void addMapEvent(@NonNull Map<String, Object> valueMap,
                     @NonNull String sessionId,
                     @Nullable String metadata,
                     int internalFlags,
                     long timestamp);

    void saveEvents(@NonNull List<Event> events);

    void flush();

    void queryTempEvents(@NonNull EventsListener listener);

    void queryTempEventsLimited(int limit,
                                @Nullable List<Event> exceptionList,
                                @NonNull EventsListener listener);

    void queryPermanentEvents(@Nullable String filterKey,
                              @Nullable String filterValue,
                              @NonNull EventsListener listener);
}
