/*
 * Supplies an events request whose event manager is a stub: it collects, stores and listens to
 * nothing. Whenever it is asked for temporary events, it returns one event built from the caller's
 * name and data, so a fixed event can be sent through the normal events request path.
 */
package ru.pelraro.lanrabex.requests;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import ru.pelraro.lanrabex.api.EventListenerHandler;
import ru.pelraro.lanrabex.api.EventManager;
import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.api.NotifyResourceParams;
import ru.pelraro.lanrabex.storage.eventsdb.Event;
import ru.pelraro.lanrabex.storage.eventsdb.EventUtils;
import ru.pelraro.lanrabex.storage.eventsdb.EventsListener;
import ru.pelraro.notify.core.api.ApplicationModule;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.storage.InstanceData;

public class DebugEventsApiRequest extends EventsApiRequest {

    public DebugEventsApiRequest(@NonNull final InstanceData instanceData, @NonNull final NetworkManager networkManager,
                                 @NonNull final NotifyResourceParams resourceParams, @NonNull final ApplicationModule.ApplicationStartConfig applicationStartConfig,
                                 @NonNull final NotifyApiSettings apiSettings, @NonNull final String userEvent, @Nullable final String userData) {
        // The anonymous manager captures userEvent and userData; every method except
        // queryTemporaryEventsSync has an empty body, so events collected through it are
        // discarded.
        super(instanceData, networkManager, resourceParams, applicationStartConfig, apiSettings, new EventManager() {
                @Override
                public void initialize() {
                }

                @Override
                public void collectEvent(@NonNull final String event, @Nullable final Object data, @Nullable final String coalescingId, final int lifetimeSec) {
                }

                @Override
                public void collectEventBatch(@NonNull final Map<String, Object> events, @Nullable final String coalescingId, final int lifetimeSec) {

                }

                @Override
                public void queryPermanentEvents(@Nullable final String skipEventId, @Nullable final String lastEventName, @NonNull EventsListener listener) {
                }

                @NonNull
                @Override
                public List<Event> queryTemporaryEventsSync(final int limit, @Nullable final List<Event> nextEvents) {
                    // Ignores limit and nextEvents and builds a fresh event on each call, so
                    // repeated calls give events with the same name and data but different ids and
                    // timestamps.
                    return Collections.singletonList(EventUtils.createSimpleEvent(userEvent, userData));
                }

                @Override
                public void addListener(@NonNull final List<String> eventNames, @NonNull final EventListenerHandler eventListener) {
                }

                @Override
                public void removeEventList(@NonNull final List<String> eventNames, @NonNull final EventListenerHandler eventListener) {

                }
            });
    }
}
