package ru.pelraro.lanrabex.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;
import java.util.Map;

import ru.pelraro.lanrabex.storage.eventsdb.Event;
import ru.pelraro.lanrabex.storage.eventsdb.EventsListener;
import ru.pelraro.notify.core.api.ApiPlugin;

/**
 * Plugin that records events and serves them back. Permanent events are delivered through an
 * EventsListener. Temporary events are read synchronously and always return a non-null list.
 */
public interface EventManager extends ApiPlugin {
    /**
     * Method allows you to collect an event.
     *
     * @param action   - name of event
     * @param data     - Object Data of event
     * @param metaInfo - Metadata of event
     */
    void collectEvent(@NonNull String action, @Nullable Object data, @Nullable Map<String, String> metaInfo, @Nullable String pushId, int storageType);

    /**
     * Method allows you to collect an event.
     *
     * @param data - Map with event and Data
     */
    void collectEventBatch(@NonNull Map<String, Object> data, @Nullable String pushId, int storageType);

    /**
     * Method allows you to request an event data
     *
     * @param action - not mandatory parameter
     * @param pushId - not mandatory parameter
     */
    void queryPermanentEvents(@Nullable String action, @Nullable String pushId, @NonNull EventsListener listener);

    /**
     * Method allows you to request an event data
     *
     * @param limit - mandatory parameter
     */
    @NonNull
    List<Event> queryTemporaryEventsSync(int limit, @Nullable List<Event> events);

    /**
     * Subscribes the listener to each event type name in the list.
     */
    void addListener(@NonNull List<String> types, @NonNull NotifyEventListener listener);

    /**
     * Opposite of addListener for the same type names and listener.
     */
    void removeEventList(@NonNull List<String> types, @NonNull NotifyEventListener listener);
}
