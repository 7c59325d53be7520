/*
 * Bridges Android memory callbacks into the SDK. Once initialize() registers this instance with
 * the context, the system calls onTrimMemory. Only complete or running-critical trim levels are
 * forwarded, both as an APP_ON_LOW_MEMORY message on the bus and as an OnLowMemory event through
 * EventManager. Configuration changes and onLowMemory are ignored, and every trim level is still
 * logged verbosely.
 */
package ru.pelraro.lanrabex.api;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;

import androidx.annotation.NonNull;

import dagger.Lazy;

import javax.inject.Inject;

import ru.pelraro.notify.core.api.ApiPlugin;
import ru.pelraro.notify.core.utils.FileLog;
import ru.pelraro.notify.core.utils.components.BusMessageType;
import ru.pelraro.notify.core.utils.components.MessageBus;
import ru.pelraro.notify.core.utils.components.MessageBusUtils;

public class ComponentCallbacksListener implements ComponentCallbacks2, ApiPlugin {
    private final String LOG_TAG = "ComponentCallbacksListener";

    @NonNull
    private final MessageBus bus;
    @NonNull
    private final Context context;
    @NonNull
    private final Lazy<EventManager> eventManager;

    @Inject
    ComponentCallbacksListener(@NonNull MessageBus bus,
                               @NonNull Context context,
                               @NonNull Lazy<EventManager> eventManager) {
        this.context = context;
        this.bus = bus;
        this.eventManager = eventManager;
    }

    @Override
    public void initialize() {
        // Without this registration none of the callbacks below are delivered.
        context.registerComponentCallbacks(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onLowMemory() {
    }

    @Override
    public void onTrimMemory(int level) {
        // TRIM_MEMORY_COMPLETE is the highest trim level, so >= catches it, while RUNNING_CRITICAL
        // has a lower value and needs its own equality test; for example level 80 or 15 passes,
        // but 60 or 40 only reaches the verbose log.
        if (level >= ComponentCallbacks2.TRIM_MEMORY_COMPLETE || level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) {
            FileLog.e(LOG_TAG, "On low memory");
            bus.post(MessageBusUtils.createOneArg(BusMessageType.APP_ON_LOW_MEMORY, level));
            // The EventManager is resolved lazily here, on the first qualifying trim, not at
            // construction; the trim level is the event data, with no meta info or push id, and
            // storage type 1.
            eventManager.get().collectEvent(NotifyEvents.ON_LOW_MEMORY, level, null, null, 1);
        }

        FileLog.v(LOG_TAG, "On trim memory: %s", level);
    }
}
