/*
 * Starts one HandlerThread at construction and builds the MessageBus on its looper, so bus
 * messages and posted runnables all run on that single thread. addApiGroup records the group and
 * queues its initialization behind whatever is already queued. post, postAndWait and reset all go
 * through that same bus. The start and policy configs are held only to be logged when they change.
 */
package ru.pelraro.notify.core.api;

import android.os.HandlerThread;
import android.os.Message;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import dagger.Lazy;
import ru.pelraro.notify.core.utils.FileLog;
import ru.pelraro.notify.core.utils.components.BusMessageType;
import ru.pelraro.notify.core.utils.components.CustomHandler;
import ru.pelraro.notify.core.utils.components.MessageBus;
import ru.pelraro.notify.core.utils.components.MessageBusUtils;

/**
 * The library worker thread and the bus that delivers on it. Groups and their plugins are
 * initialized on that thread, in the order they were added, before any later message.
 */
public final class ApiManagerImpl implements ApiManager {

    private static final String TAG = "ApiManager";

    private final ApplicationModule.ApplicationStartConfig startConfig;
    private final ApplicationModule.NetworkPolicyConfig policyConfig;
    private final MessageBus bus;
    private final List<ApiGroup> groups = new ArrayList<>();

    public ApiManagerImpl(@NonNull ApplicationModule.ApplicationStartConfig startConfig,
                          @NonNull ApplicationModule.NetworkPolicyConfig policyConfig,
                          @NonNull Thread.UncaughtExceptionHandler uncaughtExceptionHandler) {
        this.startConfig = startConfig;
        this.policyConfig = policyConfig;
        // The thread must be started before getLooper, which waits for the looper of a started
        // thread. An exception escaping any handler on this thread goes to the given handler.
        HandlerThread thread = new HandlerThread("lanrabex_api_worker");
        thread.setUncaughtExceptionHandler(uncaughtExceptionHandler);
        thread.start();
        this.bus = new MessageBus(thread.getLooper());
    }

    @NonNull
    public MessageBus getBus() {
        return bus;
    }

    @Override
    public CustomHandler getDispatcher() {
        return bus.getDispatcher();
    }

    @Override
    public void addApiGroup(@NonNull final ApiGroup group) {
        // Guarded because addApiGroup may be called from any thread, not only the worker.
        synchronized (groups) {
            groups.add(group);
        }
        getDispatcher().post(new Runnable() {
            @Override
            public void run() {
                // The group initializes before its plugins. Lazy.get creates each plugin only
                // here, on the worker thread and in list order.
                group.initialize();
                for (Lazy<ApiPlugin> plugin : group.getPlugins()) {
                    plugin.get().initialize();
                }
            }
        });
    }

    @Override
    public void post(@NonNull Message message) {
        bus.post(message);
    }

    @Override
    public void postAndWait(@NonNull Message message) {
        getDispatcher().postAndWait(message);
    }

    @Override
    public void reset() {
        post(MessageBusUtils.createOneArg(BusMessageType.API_RESET, null));
    }

    @Override
    public void onApplicationStartConfigChanged() {
        // The configs are live views, so holders read the new modes on their next call.
        FileLog.d(TAG, "config changed (debug: %s, crash: %s, awake: %s, sync: %s)",
                startConfig.isDebugMode(), startConfig.isCrashMode(),
                policyConfig.getBackgroundAwakeMode(), policyConfig.getNetworkSyncMode());
    }
}
