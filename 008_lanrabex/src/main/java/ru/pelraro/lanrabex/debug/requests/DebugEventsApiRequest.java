/*
 * Builds an EventsUploadRequest whose event source is a stub EventManager rather than stored
 * events. Whenever the temporary events are queried, whatever limit or list is passed, the answer
 * is one event made from the eventType and eventField given to the constructor. All other calls on
 * this manager do nothing.
 */
package ru.pelraro.lanrabex.debug.requests;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import ru.pelraro.lanrabex.api.EventManager;
import ru.pelraro.lanrabex.api.NotificationListener;
import ru.pelraro.lanrabex.api.ResourceParams;
import ru.pelraro.lanrabex.api.SettingsPlugin;
import ru.pelraro.lanrabex.debug.storage.eventsdb.EventUtils;
import ru.pelraro.lanrabex.instance.EventsUploadRequest;
import ru.pelraro.lanrabex.storage.eventsdb.Event;
import ru.pelraro.lanrabex.storage.eventsdb.EventsListener;
import ru.pelraro.notify.core.api.ApplicationModule;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.storage.InstanceData;

public class DebugEventsApiRequest extends EventsUploadRequest {
    public DebugEventsApiRequest(@NonNull InstanceData instanceData,
                                 @NonNull NetworkManager networkManager,
                                 @NonNull ResourceParams resourceParams,
                                 @NonNull ApplicationModule.ApplicationStartConfig applicationStartConfig,
                                 @NonNull SettingsPlugin settingsPlugin,
                                 @NonNull final String eventType,
                                 @Nullable final String eventField) {
        // The anonymous manager captures eventType and eventField; both are declared final so the
        // inner class can read them.
        super(instanceData, networkManager, resourceParams, applicationStartConfig, settingsPlugin, new EventManager() {
            public void initialize() {

            }

            @Override
            public void collectEvent(@NonNull String s, @Nullable Object o, @Nullable String s1, int i) {

            }

            @Override
            public void collectEventBatch(@NonNull Map<String, Object> map, @Nullable String s, int i) {

            }

            @Override
            public void queryPermanentEvents(@Nullable String s, @Nullable String s1, @NonNull EventsListener eventsListener) {

            }

            @NonNull
            @Override
            public List<Event> queryTemporaryEventsSync(int i, @Nullable List<Event> list) {
                // The arguments are ignored, so every call returns a fresh single-element list
                // built by EventUtils.createSimpleEvent; eventField may be null.
                return Collections.singletonList(EventUtils.createSimpleEvent(eventType, eventField));
            }

            // Registering and removing listeners are no-ops, so a listener handed to this manager
            // is never called by it.
            @Override
            public void addListener(@NonNull List<String> list, @NonNull NotificationListener notificationListener) {

            }

            @Override
            public void removeEventList(@NonNull List<String> list, @NonNull NotificationListener notificationListener) {

            }
        });
    }
}
