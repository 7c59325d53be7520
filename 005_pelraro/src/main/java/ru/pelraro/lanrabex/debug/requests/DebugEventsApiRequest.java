/*
 * Builds an events request whose event source is a fixed in-memory stub instead of stored events,
 * so one hand-made event goes through the normal EventsApiRequest path. The constructor passes its
 * dependencies straight to the base class together with an anonymous EventManager that captures
 * key, value and timestamp.
 */
package ru.pelraro.lanrabex.debug.requests;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import ru.pelraro.lanrabex.api.EventManager;
import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.api.NotifyEventListener;
import ru.pelraro.lanrabex.api.NotifyResourceParams;
import ru.pelraro.lanrabex.debug.storage.eventsdb.EventUtils;
import ru.pelraro.lanrabex.requests.EventsApiRequest;
import ru.pelraro.lanrabex.storage.eventsdb.Event;
import ru.pelraro.lanrabex.storage.eventsdb.EventsListener;
import ru.pelraro.notify.core.api.ApplicationModule;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.storage.InstanceData;

public class DebugEventsApiRequest extends EventsApiRequest {

    public DebugEventsApiRequest(@NonNull final InstanceData instanceData,
                                 @NonNull final NetworkManager networkManager,
                                 @NonNull final NotifyResourceParams customParams,
                                 @NonNull final ApplicationModule.ApplicationStartConfig config,
                                 @NonNull final NotifyApiSettings api,
                                 @NonNull final String key,
                                 @Nullable final String value,
                                 final long timestamp) {
        // Every stub method except queryTemporaryEventsSync does nothing: queryPermanentEvents
        // never calls its listener, collected events are dropped, and listener registration has no
        // effect.
        super(instanceData, networkManager, customParams, config, api, new EventManager() {
            @Override
            public void collectEvent(@NonNull String eventName, @Nullable Object eventValue, @Nullable Map<String, String> eventParams, @Nullable String customData, int ttl) {}

            @Override
            public void collectEventBatch(@NonNull Map<String, Object> events, @Nullable String source, int ttl) {}

            @Override
            public void queryPermanentEvents(@Nullable String list, @Nullable String extra, @NonNull EventsListener listener) {}

            @NonNull
            @Override
            public List<Event> queryTemporaryEventsSync(int limit, @Nullable List<Event> excluded) {
                // Ignores limit and excluded: each call returns a new one-element list from
                // EventUtils.createSimpleEvent, so repeated queries give an event built from the
                // same key, value and timestamp.
                return Collections.singletonList(EventUtils.createSimpleEvent(key, value, timestamp));
            }

            @Override
            public void addListener(@NonNull List<String> properties, @NonNull NotifyEventListener listener) {}

            @Override
            public void removeEventList(@NonNull List<String> properties, @NonNull NotifyEventListener listener) {}

            @Override
            public void initialize() {}
        });
    }
}
