package ru.pelraro.lanrabex.debug;

import android.content.Context;
import android.util.Pair;

import androidx.annotation.NonNull;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.debug.net.InstanceInfoRequest;
import app.debug.net.SendPushRequest;
import app.notify.NotificationComponentImpl;
import ru.pelraro.lanrabex.api.NotificationFactory;
import ru.pelraro.lanrabex.debug.push.SendPushRequestData;
import ru.pelraro.notify.core.api.InternalFactory;
import ru.pelraro.notify.core.api.NotifyApi;
import ru.pelraro.notify.core.gcm.GcmRegistrar;
import ru.pelraro.notify.core.utils.FileLog;

/**
 * Requests the debug screens send straight to the API host, outside the SDK's request queue.
 */
public final class DebugRequests {

    private static final String LOG_TAG = "DebugRequests";

    private DebugRequests() {
    }

    /**
     * Takes its dependencies from the SDK graph through NotificationFactory.injectApi. Every
     * request runs on a worker pool, and failures are only logged.
     */
    public static final class Client extends NotifyApi {

        private static volatile Client instance;

        private final ExecutorService executor = Executors.newFixedThreadPool(5);
        @NonNull
        private final Context context;
        @NonNull
        private final GcmRegistrar gcmRegistrar;
        @NonNull
        private final NotifyDebugApi debugApi;

        private Client(@NonNull Context context) {
            this.context = context;
            // get() builds the component that injectApi fills this object from.
            NotificationFactory.get(context);
            NotificationFactory.injectApi(this);
            gcmRegistrar = ((NotificationComponentImpl) NotificationFactory.getComponent(context)).gcmRegistrar.get();
            debugApi = DaggerNotifyDebugComponent.builder().apiComponent(InternalFactory.getCommonApi(context))
                    .applicationModule(InternalFactory.getAppModule()).build().getApi();
        }

        @NonNull
        public static Client get(@NonNull Context context) {
            if (instance == null) {
                synchronized (Client.class) {
                    if (instance == null) {
                        instance = new Client(context.getApplicationContext());
                    }
                }
            }
            return instance;
        }

        /**
         * Registers count new random instances with their AppFirstLaunch and AppOpen events,
         * through the debug API of the SDK's graph.
         */
        public void generateRandomInstances(final int count) {
            debugApi.generateRandomInstancesWithUsersAndEvents(count);
        }

        /**
         * Asks the server to send the message with this id to the current instance.
         */
        public void sendPush(@NonNull final String messageId) {
            executor.submit(() -> {
                try {
                    Pair<String, Long> user = settings.getUserIdWithTime();
                    SendPushRequestData requestData = new SendPushRequestData(config.get().getId(), messageId,
                            notifyResourceParams.getName(), settings.getInstanceSecret(), user == null ? null : user.first);
                    FileLog.v(LOG_TAG, "send push response: %s",
                            new SendPushRequest(config.get(), networkManager, appConfig, requestData).execute());
                } catch (Throwable throwable) {
                    FileLog.e(LOG_TAG, throwable, "Failed to send push %s", messageId);
                }
            });
        }

        /**
         * Sends the current instance to the server and hands its answer to the listener.
         */
        public void ping(@NonNull final DebugSettingsListener.ResponseListener listener) {
            executor.submit(() -> {
                try {
                    listener.onResponse(new InstanceInfoRequest(networkManager, notifyResourceParams, config.get(),
                            locationProvider, simCardReader, gcmRegistrar, settings, appConfig).execute());
                } catch (Throwable throwable) {
                    FileLog.e(LOG_TAG, throwable, "Ping failed");
                }
            });
        }
    }
}
