/*
 * Plugin contract for recording named events, one at a time or in batches. Events are read back
 * asynchronously from permanent storage or synchronously from temporary storage, and handlers
 * subscribe to event names.
 */
package ru.pelraro.lanrabex.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;
import java.util.Map;

import ru.pelraro.lanrabex.storage.eventsdb.Event;
import ru.pelraro.lanrabex.storage.eventsdb.EventsListener;
import ru.pelraro.notify.core.api.ApiPlugin;

public interface EventManager extends ApiPlugin
{
    /**
     * Collects an event
     * @param name - name of the event
     * @param value - value of the event
     */
    void collectEvent(
        @NonNull String name,
        @Nullable Object value,
        @Nullable Map<String, String> propertiesMap,
        @Nullable String prefix,
        int priority);

    /**
     * Each map entry is an event name and its value; one prefix and one priority apply to all of
     * them.
     */
    void collectEventBatch(
        @NonNull Map<String, Object> events,
        @Nullable String prefix,
        int priority);

    /**
     * Results arrive through the listener, not as a return value; prefix and name may both be
     * null.
     */
    void queryPermanentEvents(
        @Nullable String prefix,
        @Nullable String name,
        @NonNull EventsListener listener);

    /**
     * Returns a non-null list; the events argument may be null.
     */
    @NonNull
    List<Event> queryTemporaryEventsSync(int priority, @Nullable List<Event> events);

    void addListener(@NonNull List<String> events, @NonNull EventListenerHandler handler);

    /**
     * Counterpart of addListener; it takes the same list of names and the same handler.
     */
    void removeEventList(@NonNull List<String> events, @NonNull EventListenerHandler handler);
}
