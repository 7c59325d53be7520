package ru.pelraro.lanrabex.api;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.List;
import java.util.Map;

import ru.pelraro.lanrabex.storage.eventsdb.Event;
import ru.pelraro.lanrabex.storage.eventsdb.EventsListener;
import ru.pelraro.notify.core.api.ApiPlugin;

/**
 * Interface for collecting and processing events
 */
public interface EventManager extends ApiPlugin {

    /**
     * Collect event
     *
     * @param tag       event tag
     * @param event     event value
     * @param instance  event instance
     * @param mode      event collect mode
     */
    void collectEvent(@NonNull String tag, @Nullable Object event, @Nullable String instance, int mode);

    /**
     * Collect events
     *
     * @param tagValueMap map of event value by event tag
     * @param instance    event instance
     * @param mode        collect mode
     */
    void collectEventBatch(@NonNull Map<String, Object> tagValueMap, @Nullable String instance, int mode);

    /**
     * Request persisted collected events
     *
     * @param tag       event tag
     * @param instance  event instance
     * @param listener  result callback
     */
    void queryPermanentEvents(@Nullable String tag, @Nullable String instance, @NonNull EventsListener listener);

    /**
     * Request non persisted collected events
     *
     * @param mode         query mode
     * @param reuseEvents  optional list of events
     *
     * @return             collected events list
     */
    @NonNull
    List<Event> queryTemporaryEventsSync(int mode, @Nullable List<Event> reuseEvents);

    /**
     * Subscribe to events
     *
     * @param eventIds  list of event id
     * @param listener  event callback
     */
    void addListener(@NonNull List<String> eventIds, @NonNull NotificationListener listener);

    /**
     * Unsubscribe from events
     *
     * @param eventIds  list of event id
     * @param listener  event callback
     */
    void removeEventList(@NonNull List<String> eventIds, @NonNull NotificationListener listener);
}
