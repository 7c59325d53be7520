/*
 * Sends debug requests to the backend on a fixed pool of five worker threads, so each public
 * method returns at once and results reach only the log. setProperty first asks
 * NotificationFactory for the last user id, then posts one property for that user and the current
 * instance. generateRandomUserProperties posts made-up users, each under a new random instance id.
 * generateRandomInstancesWithUsersAndEvents registers fresh debug instances, each followed by two
 * event requests. Failures while executing a request are caught and logged.
 */
package ru.pelraro.lanrabex.debug;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import dagger.Lazy;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.inject.Inject;

import ru.pelraro.lanrabex.api.NotificationApi;
import ru.pelraro.lanrabex.api.NotificationFactory;
import ru.pelraro.lanrabex.api.NotificationScope;
import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.api.NotifyResourceParams;
import ru.pelraro.lanrabex.debug.requests.response.NotifyPropertiesResponse;
import ru.pelraro.lanrabex.requests.DebugEventsApiRequest;
import ru.pelraro.lanrabex.requests.DebugInstanceApiRequest;
import ru.pelraro.lanrabex.requests.EventsApiRequest;
import ru.pelraro.lanrabex.requests.InstanceApiRequest;
import ru.pelraro.lanrabex.requests.NotifyPropertiesRequest;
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

/**
 * Scoped to NotificationScope, so the component holding it reuses this one object and its single
 * thread pool.
 */
@NotificationScope
public class NotifyDebugApiImpl implements NotifyDebugApi {
    private final static String LOG_TAG = "NotifyDebugApi";

    /**
     * Upper bound on debug requests running at once. Extra submitted tasks wait in the pool's
     * queue.
     */
    private final static int DEBUG_EXECUTOR_THREADS = 5;

    private final Context context;
    private final NetworkManager networkManager;
    private final NotifyResourceParams params;
    private final ApplicationModule.ApplicationStartConfig appConfig;
    /**
     * These Lazy wrappers are passed on unresolved to DebugInstanceApiRequest. This class never
     * calls get() on them itself.
     */
    private final Lazy<LocationProvider> locationProvider;
    private final Lazy<SimCardReader> simCardReader;
    private final GcmRegistrar gcmRegistrar;
    private final NotifyApiSettings settings;
    private final InstanceData instanceData;
    private final ApiManager manager;
    /**
     * Shared by all three public methods and created together with the object.
     */
    private final ExecutorService debugNetworkExecutor = Executors.newFixedThreadPool(DEBUG_EXECUTOR_THREADS);

    @Inject
    NotifyDebugApiImpl(@NonNull final Context context,
                              @NonNull final ApiManager manager,
                              @NonNull final NotifyResourceParams params,
                              @NonNull final ApplicationModule.ApplicationStartConfig appConfig,
                              @NonNull final Lazy<LocationProvider> locationProvider,
                              @NonNull final Lazy<SimCardReader> simCardReader,
                              @NonNull final GcmRegistrar gcmRegistrar,
                              @NonNull final NotifyApiSettings settings,
                              @NonNull final InstanceData instanceData,
                              @NonNull final NetworkManager networkManager) {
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
    public void setProperty(@NonNull final String key,
                            @NonNull final String value) {
        FileLog.v(LOG_TAG, "Set property: (%s - %s)", key, value);

        // singletonMap holds exactly one entry that cannot be changed. Key and value are captured
        // before the asynchronous lookup starts.
        final Map<String, String> properties = Collections.singletonMap(key, value);
        // The network request is not made on the listener's own thread. The listener only hands it
        // to debugNetworkExecutor.
        NotificationFactory.get(context).getLastUserId(new NotificationApi.LastUserIdListener() {
            @Override
            public void onReceived(@Nullable final String userId, @Nullable final Long uid) {
                // TextUtils.isEmpty treats null and the empty string alike, so a missing user id
                // ends here with an error log. The uid argument is never read.
                if (TextUtils.isEmpty(userId)) {
                    FileLog.e(LOG_TAG, "empty user id");
                    return;
                }
                debugNetworkExecutor.submit(new Runnable() {
                    @Override
                    public void run() {
                        // The instance id is read when the task runs, not when setProperty was
                        // called. Construction sits outside the try, so only failures from
                        // execute() are logged below.
                        final NotifyPropertiesRequest request = new NotifyPropertiesRequest(context, networkManager, appConfig,
                                NotificationFactory.get(context).getInstanceId(), userId, properties);
                        try {
                            final NotifyPropertiesResponse response = (NotifyPropertiesResponse) request.execute();
                            FileLog.v(LOG_TAG, "response: %s", response);

                        } catch (Throwable ex) {
                            FileLog.e(LOG_TAG, ex, "Failed to set property: (%s - %s)", key, value);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void generateRandomUserProperties(final int users) {
        // One Random serves all tasks, and the synchronized block makes the worker threads take
        // turns using it.
        final Random rnd = new Random();
        // A count of zero or less submits nothing, and the same holds for the instances loop
        // below.
        for (int i = 0; i < users; i++) {
            debugNetworkExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    final int randomId;
                    synchronized (rnd) {
                        randomId = rnd.nextInt();
                    }
                    final String uid = Integer.toString(randomId);
                    final String userId = "notify_user_id_" + uid;
                    final String email = "notify_test_email_" + uid + "@users.example";
                    final String firstName = "notify_first_name_" + uid;
                    final String lastName = "notify_last_name_" + uid;
                    final Map<String, String> properties = new HashMap<>();
                    properties.put("email", email);
                    properties.put("FirstName", firstName);
                    properties.put("LastName", lastName);

                    // Each fake user gets its own random UUID as instance id, unlike setProperty,
                    // which uses the current instance id.
                    final NotifyPropertiesRequest request = new NotifyPropertiesRequest(context, networkManager, appConfig,
                            UUID.randomUUID().toString(), userId, properties);
                    try {
                        final NotifyPropertiesResponse response = (NotifyPropertiesResponse) request.execute();
                        FileLog.v(LOG_TAG, "response: %s", response);

                    } catch (Throwable ex) {
                        // Reuses the set-property message, with userId and the whole map as its
                        // two arguments.
                        FileLog.e(LOG_TAG, ex, "Failed to set property: (%s - %s)", userId, properties);
                    }
                }
            });
        }
    }

    @Override
    public void generateRandomInstancesWithUsersAndEvents(final int instances) {
        for (int i = 0; i < instances; i++) {
            debugNetworkExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    // Each task builds its own instance data object and passes it to all three
                    // requests. That object is separate from the injected instanceData field and
                    // from the objects of other tasks.
                    final InstanceData localInstanceData = new NotifyDebugInstanceDataImpl(context);
                    final InstanceApiRequest request = new DebugInstanceApiRequest(networkManager, params,
                            localInstanceData, locationProvider, simCardReader, gcmRegistrar, settings, appConfig);
                    final EventsApiRequest eventsLaunch = new DebugEventsApiRequest(localInstanceData,
                            networkManager, params, appConfig, settings, "AppFirstLaunch", null);
                    final EventsApiRequest eventsAppOpen = new DebugEventsApiRequest(localInstanceData,
                            networkManager, params, appConfig, settings, "AppOpen", null);
                    try {
                        // Order matters inside the try: the instance request runs first, then
                        // AppFirstLaunch, then AppOpen. If one throws, the later requests are
                        // skipped and only that error is logged.
                        final InstanceApiResponse response = (InstanceApiResponse) request.execute();
                        FileLog.v(LOG_TAG, "response: %s", response);

                        final EventsApiResponse responseLaunch = (EventsApiResponse) eventsLaunch.execute();
                        final EventsApiResponse responseAppOpen = (EventsApiResponse) eventsAppOpen.execute();
                        FileLog.v(LOG_TAG, "response: %s, events response: %s, %s", response, responseLaunch, responseAppOpen);

                    } catch (Throwable ex) {
                        FileLog.e(LOG_TAG, ex, "Failed create instance");
                    }
                }
            });
        }
    }
}
