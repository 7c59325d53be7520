/*
 * Builds an events API request that carries exactly one event, given by name, optional value and
 * timestamp, instead of events read from storage. It does this by handing the parent an anonymous
 * EventManager whose temporary-event query always returns a one-element list built from the
 * constructor arguments, while every other manager method does nothing. Responses are parsed by
 * the parent and returned typed as EventsApiResponse.
 */
package app.debug.net;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import ru.pelraro.lanrabex.api.EventListenerHandler;
import ru.pelraro.lanrabex.api.EventManager;
import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.api.NotifyResourceParams;
import ru.pelraro.lanrabex.debug.storage.eventsdb.EventUtils;
import ru.pelraro.lanrabex.requests.EventsApiRequest;
import ru.pelraro.lanrabex.requests.response.EventsApiResponse;
import ru.pelraro.lanrabex.storage.eventsdb.Event;
import ru.pelraro.lanrabex.storage.eventsdb.EventsListener;
import ru.pelraro.notify.core.api.ApplicationModule;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.requests.response.ResponseBase;
import ru.pelraro.notify.core.storage.InstanceData;

public class TemporaryEventsRequest extends EventsApiRequest {

    public TemporaryEventsRequest(@NonNull
                                  final InstanceData instanceData,
                                  @NonNull
                                  final NetworkManager networkManager,
                                  @NonNull
                                  final NotifyResourceParams resourceParams,
                                  @NonNull
                                  final ApplicationModule.ApplicationStartConfig startConfig,
                                  @NonNull
                                  final NotifyApiSettings apiSettings,
                                  @NonNull
                                  final String eventName,
                                  @Nullable
                                  final String eventValue,
                                  final long eventTimestamp) {
        // The anonymous manager captures eventName, eventValue and eventTimestamp, which is why
        // those parameters are final.
        super(instanceData, networkManager, resourceParams, startConfig, apiSettings, new EventManager() {
            @NonNull
            @Override
            public List<Event> queryTemporaryEventsSync(int variation, @Nullable List<Event> events) {
                return Collections.singletonList(EventUtils.createSimpleEvent(eventName, eventValue, eventTimestamp));
            }

            // Initialization, event collection and listener registration are accepted but have no
            // effect, so nothing collected through this manager is stored or reported.
            @Override
            public void initialize() {
                //do nothing
            }

            // The listener is never called, so anything waiting on permanent events from this
            // manager gets no answer.
            @Override
            public void queryPermanentEvents(@Nullable String categoriesGroup, @Nullable String pushId, @NonNull EventsListener listener) {
                //do nothing
            }

            @Override
            public void collectEvent(@NonNull String eventName, @Nullable Object eventValue, @Nullable Map<String, String> args, @Nullable String setAnsId, int lifetimeSeconds) {
                //do nothing
            }

            @Override
            public void collectEventBatch(@NonNull Map<String, Object> events, @Nullable String setAnsId, int lifetimeSeconds) {
                //do nothing
            }

            @Override
            public void addListener(@NonNull List<String> eventNames, @NonNull EventListenerHandler listener) {
                //do nothing
            }

            @Override
            public void removeEventList(@NonNull List<String> eventNames, @NonNull EventListenerHandler listener) {
                //do nothing
            }
        });
    }

    /**
     * The same super-then-cast pattern as the request parsers elsewhere: calling the overridden
     * parseJsonAnswer here would recurse, and a result that is not an EventsApiResponse throws
     * ClassCastException.
     */
    public EventsApiResponse parseEventsResponse(final String data) {
        return (EventsApiResponse) super.parseJsonAnswer(data);
    }

    @Override
    public ResponseBase parseJsonAnswer(final String data) {
        return parseEventsResponse(data);
    }
}
