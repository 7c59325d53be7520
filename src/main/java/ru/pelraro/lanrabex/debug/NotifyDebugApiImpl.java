/*
 * Sends made-up data to the backend for debugging. Every call only queues tasks on a shared pool
 * of five threads and returns at once; results and failures reach FileLog and nothing else.
 * setProperty first waits for the last known user id through an async callback, then sends one
 * property for that user and the current instance. generateRandomUserProperties sends one request
 * per count, each with a random user id, email and names under a random instance id.
 * generateRandomInstancesWithUsersAndEvents builds a fresh instance per count, registers it, then
 * posts AppFirstLaunch and AppOpen events back-dated by the same random number of days.
 */
package ru.pelraro.lanrabex.debug;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import dagger.Lazy;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import app.common.AppInstanceData;
import app.debug.net.InstanceInfoRequest;
import app.debug.net.TemporaryEventsRequest;

import ru.pelraro.lanrabex.api.NotificationApi;
import ru.pelraro.lanrabex.api.NotificationFactory;
import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.api.NotifyResourceParams;
import ru.pelraro.lanrabex.debug.requests.NotifyPropertiesRequest;
import ru.pelraro.lanrabex.debug.requests.response.NotifyPropertiesResponse;
import ru.pelraro.lanrabex.requests.EventsApiRequest;
import ru.pelraro.lanrabex.requests.InstanceApiRequest;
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

public class NotifyDebugApiImpl implements NotifyDebugApi {

    private static final String LOG_TAG = "NotifyDebugApi";

    private final static int DEBUG_EXECUTOR_THREADS = 5;

    /**
     * At most five tasks run at once; further submissions wait in the pool's queue in submission
     * order.
     */
    @NonNull
    private final ExecutorService debugNetworkExecutor = Executors.newFixedThreadPool(DEBUG_EXECUTOR_THREADS);

    @NonNull
    private final Context context;
    @NonNull
    private final ApiManager manager;
    @NonNull
    private final ApplicationModule.ApplicationStartConfig appConfig;

    @NonNull
    private final NotifyResourceParams params;
    @NonNull
    private final Lazy<LocationProvider> locationProvider;
    @NonNull
    private final Lazy<SimCardReader> simCardReader;
    @NonNull
    private final GcmRegistrar gcmRegistrar;
    @NonNull
    private final NotifyApiSettings settings;
    @NonNull
    private final InstanceData instanceData;
    @NonNull
    private final NetworkManager networkManager;

    @Inject
    NotifyDebugApiImpl(@NonNull Context context,
                       @NonNull ApiManager manager,
                       @NonNull NotifyResourceParams params,
                       @NonNull ApplicationModule.ApplicationStartConfig appConfig,
                       @NonNull Lazy<LocationProvider> locationProvider,
                       @NonNull Lazy<SimCardReader> simCardReader,
                       @NonNull GcmRegistrar gcmRegistrar,
                       @NonNull NotifyApiSettings settings,
                       @NonNull InstanceData instanceData,
                       @NonNull NetworkManager networkManager) {
        this.manager = manager;
        this.context = context;
        this.params = params;
        this.appConfig = appConfig;
        this.locationProvider = locationProvider;
        this.simCardReader = simCardReader;
        this.gcmRegistrar = gcmRegistrar;
        this.settings = settings;
        this.instanceData = instanceData;
        this.networkManager = networkManager;
    }

    @Override
    public void setProperty(@NonNull final String name, @NonNull final String value) {
        FileLog.v(LOG_TAG, "Set property: (%s - %s)", name, value);

        // Immutable one-entry map, built before the async lookup so the inner task only captures
        // it.
        final Map<String, String> properties = Collections.singletonMap(name, value);
        // The request waits on this callback, because it cannot be built before a user id is
        // known.
        NotificationFactory.get(context).getLastUserId(new NotificationApi.LastUserIdListener() {
            @Override
            public void onReceived(@Nullable String userId, @Nullable Long userIdTimestamp) {
                // Null or empty user id: nothing is sent and only an error is logged.
                if (TextUtils.isEmpty(userId)) {
                    FileLog.e(LOG_TAG, "empty user id");
                    return;
                }

                // Moves the network call off whatever thread delivers the callback.
                debugNetworkExecutor.submit(new Runnable() {
                    @Override
                    public void run() {
                        // The instance id is read when the task runs, not when setProperty was
                        // called.
                        NotifyPropertiesRequest request = new NotifyPropertiesRequest(context,
                                networkManager, appConfig, NotificationFactory.get(context).getInstanceId(),
                                userId, properties);
                        try {
                            NotifyPropertiesResponse response = request.execute();
                            FileLog.v(LOG_TAG, "response: %s", response);
                        } catch (Throwable throwable) {
                            FileLog.e(LOG_TAG, throwable, "Failed to set property: (%s - %s)",
                                    name, value);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void generateRandomUserProperties(final int propertiesCount) {
        // One Random serves every task of this call; the lock on it makes each task take exactly
        // one draw under that monitor.
        final Random rnd = new Random();
        // A count of zero or less submits nothing.
        for (int i = 0; i < propertiesCount; i++) {
            debugNetworkExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    int random;
                    synchronized (rnd) {
                        random = rnd.nextInt();
                    }
                    String randomString = Integer.toString(random);
                    String userId = "notify_user_id_" + randomString;
                    String email = "notify_test_email_" + randomString + "@debug.example";
                    String firstName = "notify_first_name_" + randomString;
                    String lastName = "notify_last_name_" + randomString;
                    Map<String, String> properties = new HashMap<>();
                    properties.put("email", email);
                    properties.put("FirstName", firstName);
                    properties.put("LastName", lastName);

                    // Each request uses its own random UUID as instance id rather than the current
                    // instance.
                    NotifyPropertiesRequest request = new NotifyPropertiesRequest(context, networkManager,
                            appConfig, UUID.randomUUID().toString(), userId, properties);
                    try {
                        NotifyPropertiesResponse response = request.execute();
                        FileLog.v(LOG_TAG, "response: %s", response);
                    } catch (Throwable throwable) {
                        FileLog.e(LOG_TAG, throwable, "Failed to set property: (%s - %s)",
                                userId, properties);
                    }
                }
            });
        }
    }

    @Override
    public void generateRandomInstancesWithUsersAndEvents(final int usersCount) {
        final Random rnd = new Random();
        for (int i = 0; i < usersCount; i++) {
            debugNetworkExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    // A new instance object per task, so each iteration registers a separate
                    // instance.
                    AppInstanceData generatedInstanceData =
                            new AppInstanceData(context);

                    InstanceApiRequest instanceApiRequest = new InstanceInfoRequest(networkManager,
                            params, generatedInstanceData, locationProvider, simCardReader,
                            gcmRegistrar, settings, appConfig);

                    // nextInt(60) gives 0 to 59 days; a draw of 10 puts the timestamp 864,000,000
                    // ms before now, and both events share it.
                    long instanceCreationTimestamp = System.currentTimeMillis() -
                            TimeUnit.DAYS.toMillis(rnd.nextInt(60));

                    EventsApiRequest firstLaunchEventsRequest = new TemporaryEventsRequest(generatedInstanceData,
                            networkManager, params, appConfig, settings, "AppFirstLaunch",
                            null, instanceCreationTimestamp);
                    EventsApiRequest appOpenEventsRequest = new TemporaryEventsRequest(generatedInstanceData,
                            networkManager, params, appConfig, settings, "AppOpen",
                            null, instanceCreationTimestamp);

                    // Order matters: the instance is registered first, and if that throws, neither
                    // event request is sent.
                    try {
                        InstanceApiResponse response = (InstanceApiResponse) instanceApiRequest.execute();
                        FileLog.v(LOG_TAG, "response: %s", response);

                        // First launch goes before app open, matching a real first start.
                        EventsApiResponse firstLaunchResponse = (EventsApiResponse) firstLaunchEventsRequest.execute();
                        EventsApiResponse appOpenResponse = (EventsApiResponse) appOpenEventsRequest.execute();
                        FileLog.v(LOG_TAG, "response: %s, events response: %s, %s", response,
                                firstLaunchResponse, appOpenResponse);
                    } catch (Throwable throwable) {
                        FileLog.e(LOG_TAG, throwable, "Failed create instance");
                    }
                }
            });
        }
    }
}
