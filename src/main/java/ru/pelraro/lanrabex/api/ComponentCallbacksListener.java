/*
 * Bridges Android memory callbacks into the SDK. Once initialize registers it with the context,
 * severe trim levels are logged as errors, posted on the message bus as APP_ON_LOW_MEMORY and
 * recorded as an ON_LOW_MEMORY event.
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

public class ComponentCallbacksListener implements ComponentCallbacks2, ApiPlugin
{
    public final String LOG_TAG = "ComponentCallbacksListener";
    public final Context context;
    public final MessageBus bus;
    /**
     * Lazy, so the EventManager is obtained only when a severe trim first arrives, not when this
     * listener is built.
     */
    public final Lazy<EventManager> eventManager;

    @Inject
    public ComponentCallbacksListener(
        @NonNull MessageBus bus,
        @NonNull Context context,
        @NonNull Lazy<EventManager> eventManager)
    {
        this.context = context;
        this.bus = bus;
        this.eventManager = eventManager;
    }

    @Override
    public void initialize()
    {
        // Nothing is reported before this runs, because the context only calls back objects
        // registered with it.
        context.registerComponentCallbacks(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
    }

    @Override
    public void onTrimMemory(int level)
    {
        // Fires for TRIM_MEMORY_COMPLETE (80) or any level above it, or for exactly
        // TRIM_MEMORY_RUNNING_CRITICAL (15). For example, 80 and 15 are reported, while 60
        // (MODERATE) and 10 (RUNNING_LOW) reach only the verbose log below.
        if (level >= TRIM_MEMORY_COMPLETE || level == TRIM_MEMORY_RUNNING_CRITICAL)
        {
            FileLog.e(LOG_TAG, "On low memory");
            bus.post(MessageBusUtils.createOneArg(BusMessageType.APP_ON_LOW_MEMORY, level));
            // The trim level is the event value, with no properties or prefix and a priority of 1.
            eventManager.get().collectEvent(NotifyEvents.ON_LOW_MEMORY, level, null, null, 1);
        }

        // Runs for every level, including the ones already reported above.
        FileLog.v(LOG_TAG, "On trim memory: %s", level);
    }

    /**
     * Left empty, so low memory reaches the SDK only through onTrimMemory.
     */
    @Override
    public void onLowMemory()
    {
    }
}
