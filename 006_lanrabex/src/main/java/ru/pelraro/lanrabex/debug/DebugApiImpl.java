/*
 * Implements the two debug operations by sending server requests from a five-thread pool, so the
 * calling thread does not perform the requests. setProperty first fetches the last user id through
 * a callback, then queues one properties request for that user and the current instance id.
 * createInstances queues one task per requested instance. Each task builds its own
 * StubInstanceData and sends an instance request followed by two event requests. Failures are only
 * written to FileLog, and neither method reports a result to its caller.
 */
package ru.pelraro.lanrabex.debug;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import dagger.Lazy;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.inject.Inject;

import ru.pelraro.lanrabex.api.NotificationApi;
import ru.pelraro.lanrabex.api.NotificationFactory;
import ru.pelraro.lanrabex.api.NotificationScope;
import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.api.NotifyResourceParams;
import ru.pelraro.lanrabex.debug.requests.response.NotifyPropertiesResponse;
import ru.pelraro.lanrabex.requests.EventsApiRequest;
import ru.pelraro.lanrabex.requests.InstanceApiRequest;
import ru.pelraro.lanrabex.requests.InstanceDataApiRequest;
import ru.pelraro.lanrabex.requests.NotifyPropertiesApiRequest;
import ru.pelraro.lanrabex.requests.ValueEventsApiRequest;
import ru.pelraro.lanrabex.requests.response.EventsApiResponse;
import ru.pelraro.lanrabex.requests.response.InstanceApiResponse;
import ru.pelraro.notify.core.accounts.SimCardReader;
import ru.pelraro.notify.core.api.ApiManager;
import ru.pelraro.notify.core.api.ApplicationModule;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.gcm.GcmRegistrar;
import ru.pelraro.notify.core.storage.InstanceData;
import ru.pelraro.notify.core.storage.LocationProvider;
import ru.pelraro.notify.core.utils.FileLog;

@NotificationScope
public final class DebugApiImpl implements DebugApi {
    private static final String LOGTAG = "NotifyDebugApi";

    /**
     * The pool is fixed at five threads and extra tasks wait in its queue: createInstances(12)
     * runs at most five instance tasks at once, and the other seven wait for a free thread.
     */
    final ExecutorService executor = Executors.newFixedThreadPool(5);
    final Context context;
    final NetworkManager networkManager;
    final NotifyApiSettings apiSettings;
    /**
     * Passed on unresolved to every instance request; the Lazy fetches its value at most once, so
     * all requests built here share the first value fetched.
     */
    final Lazy<LocationProvider> locationProviderLazy;
    final Lazy<SimCardReader> simCardReaderProviderLazy;

    private final ApiManager apiManager;
    final GcmRegistrar gcmRegistrar;
    final NotifyResourceParams resourceParams;
    final ApplicationModule.ApplicationStartConfig startConfig;
    private final InstanceData instanceData;

    @Inject
    DebugApiImpl(@NonNull Context context,
                 @NonNull ApiManager apiManager,
                 @NonNull NotifyResourceParams resourceParams,
                 @NonNull ApplicationModule.ApplicationStartConfig startConfig,
                 @NonNull Lazy<LocationProvider> locationProviderLazy,
                 @NonNull Lazy<SimCardReader> simCardReaderProviderLazy,
                 @NonNull GcmRegistrar gcmRegistrar,
                 @NonNull NotifyApiSettings apiSettings,
                 @NonNull InstanceData instanceData,
                 @NonNull NetworkManager networkManager) {
        this.apiManager = apiManager;
        this.context = context;
        this.resourceParams = resourceParams;
        this.startConfig = startConfig;
        this.locationProviderLazy = locationProviderLazy;
        this.simCardReaderProviderLazy = simCardReaderProviderLazy;
        this.gcmRegistrar = gcmRegistrar;
        this.apiSettings = apiSettings;
        this.instanceData = instanceData;
        this.networkManager = networkManager;
    }

    @Override
    public void setProperty(@NonNull final String name, @NonNull final String value) {
        FileLog.v(LOGTAG, "Set property: (%s - %s)", name, value);
        // Wraps the single pair in an immutable one-entry map, the form the properties request
        // takes; name and value are also captured for the error log.
        final Map<String, String> property = Collections.singletonMap(name, value);
        NotificationFactory.get(context).getLastUserId(new NotificationApi.LastUserIdListener() {
            @Override
            public void onReceived(@Nullable final String userId, @Nullable Long time) {
                // TextUtils.isEmpty is true for both null and empty ids. With no user to target,
                // nothing is queued and the call ends with only this log line.
                if (TextUtils.isEmpty(userId)) {
                    FileLog.e(LOGTAG, "empty user id");
                    return;
                }

                executor.submit(new Runnable() {
                    @Override
                    public void run() {
                        // The instance id is read when the task runs on the pool, not when
                        // setProperty was called, so an id change in between is picked up.
                        final NotifyPropertiesApiRequest request = new NotifyPropertiesApiRequest(context, networkManager, startConfig, NotificationFactory.get(context).getInstanceId(), userId, property);
                        try {
                            NotifyPropertiesResponse response = request.execute();
                            FileLog.v(LOGTAG, "response: %s", response);
                        } catch (Throwable e) {
                            FileLog.e(LOGTAG, e, "Failed to set property: (%s - %s)", name, value);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void createInstances(int count) {
        // A count of zero or less queues nothing. Each pass submits one independent task, so
        // instances are created in no fixed order.
        for (int i = 0; i < count; i++) {
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    // A fresh StubInstanceData gets its own random id, so each task registers a
                    // distinct instance; this local hides the injected instanceData field.
                    StubInstanceData instanceData = new StubInstanceData(context);
                    final InstanceApiRequest instanceRequest = new InstanceDataApiRequest(networkManager, resourceParams, instanceData, locationProviderLazy, simCardReaderProviderLazy, gcmRegistrar, apiSettings, startConfig);
                    final EventsApiRequest firstLaunchRequest = new ValueEventsApiRequest(instanceData, networkManager, resourceParams, startConfig, apiSettings, "AppFirstLaunch");
                    final EventsApiRequest openRequest = new ValueEventsApiRequest(instanceData, networkManager, resourceParams, startConfig, apiSettings, "AppOpen");

                    try {
                        // The order within a task is fixed: the instance request first, then
                        // AppFirstLaunch, then AppOpen. If any call throws, the later ones in that
                        // task are skipped, while other tasks carry on.
                        InstanceApiResponse response = instanceRequest.execute();
                        FileLog.v(LOGTAG, "response: %s", response);

                        EventsApiResponse firstLaunch = firstLaunchRequest.execute();
                        EventsApiResponse open = openRequest.execute();

                        FileLog.v(LOGTAG, "response: %s, events response: %s, %s", response, firstLaunch, open);
                    } catch (Throwable e) {
                        FileLog.e(LOGTAG, e, "Failed create instance");
                    }
                }
            });
        }
    }
}
