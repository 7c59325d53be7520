/*
 * Storage contract for events, used as an ApiPlugin. Callers add single events or maps, store
 * prepared Event lists, and clear storage. Loads return nothing and report through an
 * EventsListener: all events, those of one session, or those matching action flags minus an
 * exclusion list.
 */
package ru.pelraro.lanrabex.storage.eventsdb;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;
import java.util.Map;

import ru.pelraro.notify.core.api.ApiPlugin;

public interface EventStorage extends ApiPlugin {

    /**
     * Takes the same parameters as Event.obtain, in the same order.
     */
    void addEvent(
            @NonNull String key,
            @Nullable Object value,
            @Nullable Map<String, String> properties,
            @NonNull String sessionId,
            @Nullable String metadata,
            int flags,
            long timestamp
    );

    void addEventMap(
            @NonNull Map<String, Object> event,
            @NonNull String sessionId,
            @Nullable String metadata,
            int flags,
            long timestamp
    );

    void loadEvents(@NonNull EventsListener listener);

    void loadEventsBySession(@Nullable String sessionId, @Nullable String metadata, @NonNull final EventsListener listener);

    void loadEventsByType(final int actionFlags, @Nullable final List<Event> eventsToExclude, @NonNull final EventsListener listener);

    void storeEvents(@NonNull final List<Event> events);

    void clearEvents();
}
