/*
 * Sends one value event with the given name through the generic events request, without reading
 * any stored events. It hands the base class an anonymous EventManager whose only method with a
 * body, queryTemporaryEventsSync, builds a new value event from eventName. That event gets a
 * random UUID string and the current time. All other EventManager methods are empty, so collected
 * events, permanent-event queries and listeners are all dropped. Each call to
 * queryTemporaryEventsSync creates a new event, so two calls give two events with different UUIDs.
 */
package ru.pelraro.lanrabex.requests;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import ru.pelraro.lanrabex.api.EventListenerHandler;
import ru.pelraro.lanrabex.api.EventManager;
import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.api.NotifyResourceParams;
import ru.pelraro.lanrabex.storage.eventsdb.Event;
import ru.pelraro.lanrabex.storage.eventsdb.EventsListener;
import ru.pelraro.notify.core.api.ApplicationModule;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.storage.InstanceData;

public final class ValueEventsApiRequest extends EventsApiRequest {

    /**
     * Конструктор запроса отправки предварительно сгенерированного value-события для Notify API
     *
     * @param instanceData            {@link InstanceData} с информацией об экземпляре библиотеки
     * @param networkManager          {@link NetworkManager} для выполнения запроса
     * @param resourceParams          {@link NotifyResourceParams} секретов для адресации
     * @param applicationStartConfig  {@link ApplicationModule.ApplicationStartConfig} с информацией о конфиге приложения
     * @param apiSettings             {@link NotifyApiSettings} с дополнительными параметрами общения с Notify API
     * @param eventName               Название события
     */
    public ValueEventsApiRequest(
            @NonNull final InstanceData instanceData,
            @NonNull final NetworkManager networkManager,
            @NonNull final NotifyResourceParams resourceParams,
            @NonNull final ApplicationModule.ApplicationStartConfig applicationStartConfig,
            @NonNull final NotifyApiSettings apiSettings,
            @NonNull final String eventName) {
        // The manager captures eventName, which it must do because the base class pulls events
        // from the manager rather than taking them as an argument.
        super(instanceData, networkManager, resourceParams, applicationStartConfig, apiSettings, new EventManager() {

            @Override
            public void initialize() {

            }

            @NonNull
            @Override
            public List<Event> queryTemporaryEventsSync(int maxCount, @Nullable List<Event> excludeEvents) {
                // maxCount and excludeEvents are ignored, so exactly one event is returned even
                // when maxCount is 0; singletonList gives an immutable list.
                return Collections.singletonList(Event.createValueEvent(
                        eventName,
                        null,
                        UUID.randomUUID().toString(),
                        null,
                        0,
                        System.currentTimeMillis())
                );
            }

            // eventsListener is never invoked here.
            @Override
            public void queryPermanentEvents(@Nullable String excludeEventTag, @Nullable String eventName, @NonNull EventsListener eventsListener) {

            }

            // Events collected through this manager are discarded.
            @Override
            public void collectEvent(@NonNull String type, @Nullable Object value, @Nullable String eventName, int version) {

            }

            // Batches are discarded in the same way.
            @Override
            public void collectEventBatch(@NonNull Map<String, Object> batch, @Nullable String eventName, int version) {

            }

            // Listeners are not kept, so they never fire.
            @Override
            public void addListener(@NonNull List<String> eventNames, @NonNull EventListenerHandler listener) {

            }

            @Override
            public void removeEventList(@NonNull List<String> eventNames, @NonNull EventListenerHandler listener) {

            }
        });
    }
}
