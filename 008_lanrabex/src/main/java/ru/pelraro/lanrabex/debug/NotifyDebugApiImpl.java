/*
 * Pushes made-up users, properties and device instances to the notification backend for debugging,
 * using a pool of five background threads. setProperty first asks NotificationFactory for the last
 * user id through a callback, then queues one request that sends a single name/value pair for the
 * real instance id. The two generator methods queue one task per requested item, and each task
 * invents its own identifiers and runs its requests one after another on a pool thread. Failures
 * are only logged through FileLog and never reach the caller, and no public method waits for the
 * network work it queues.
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
import ru.pelraro.lanrabex.api.ResourceParams;
import ru.pelraro.lanrabex.api.SettingsPlugin;
import ru.pelraro.lanrabex.instance.EventsUploadRequest;
import ru.pelraro.lanrabex.instance.InstanceRequest;
import ru.pelraro.lanrabex.response.ConfigResponse;
import ru.pelraro.lanrabex.response.OkResponse;
import ru.pelraro.lanrabex.debug.requests.DebugEventsApiRequest;
import ru.pelraro.lanrabex.debug.requests.DebugInstanceApiRequest;
import ru.pelraro.lanrabex.debug.requests.NotifyPropertiesRequest;
import ru.pelraro.lanrabex.debug.requests.response.NotifyPropertiesResponse;
import ru.pelraro.notify.core.accounts.SimCardReader;
import ru.pelraro.notify.core.api.ApiManager;
import ru.pelraro.notify.core.api.ApplicationModule;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.gcm.GcmRegistrar;
import ru.pelraro.notify.core.storage.InstanceData;
import ru.pelraro.notify.core.storage.LocationProvider;
import ru.pelraro.notify.core.utils.FileLog;

public class NotifyDebugApiImpl implements NotifyDebugApi {

    @NonNull
    private final ApiManager manager;
    @NonNull
    private final Context context;
    @NonNull
    private final ResourceParams params;
    @NonNull
    private final ApplicationModule.ApplicationStartConfig appConfig;
    /**
     * Kept as a Lazy and handed on unresolved to DebugInstanceApiRequest, so resolving the
     * LocationProvider is left to that request.
     */
    @NonNull
    private final Lazy<LocationProvider> locationProvider;
    @NonNull
    private final Lazy<SimCardReader> simCardReader;
    @NonNull
    private final GcmRegistrar gcmRegistrar;
    @NonNull
    private final SettingsPlugin settings;
    @NonNull
    private final InstanceData instanceData;
    @NonNull
    private final NetworkManager networkManager;

    /**
     * Only stores the collaborators; no request starts here, although the field initializer below
     * builds the thread pool as part of construction.
     */
    @Inject
    NotifyDebugApiImpl(@NonNull final Context context, @NonNull final ApiManager manager, @NonNull final ResourceParams params,
                       @NonNull final ApplicationModule.ApplicationStartConfig appConfig,
                       @NonNull final Lazy<LocationProvider> locationProvider, @NonNull final Lazy<SimCardReader> simCardReader,
                       @NonNull final GcmRegistrar gcmRegistrar, @NonNull final SettingsPlugin settings,
                       @NonNull final InstanceData instanceData, @NonNull final NetworkManager networkManager) {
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
        // One-entry map built before the asynchronous lookup, because the callback and the later
        // request both capture it.
        final Map<String, String> properties = Collections.singletonMap(name, value);
        // The user id arrives through a listener, so nothing below runs until it fires; the expire
        // value is not used.
        NotificationFactory.get(context).getLastUserId(new NotificationApi.LastUserIdListener() {
            @Override
            public void onReceived(@Nullable final String userId, @Nullable final Long expire) {
                // A null or empty user id ends the call after an error log, so the property is
                // dropped and nothing is retried.
                if (TextUtils.isEmpty(userId)) {
                    FileLog.e(LOG_TAG, "empty user id");
                    return;
                }

                // The blocking execute is moved onto the debug pool so it never runs on the thread
                // that delivered the callback.
                debugNetworkExecutor.submit(new Runnable() {
                    @Override
                    public void run() {
                        // Uses the app's real instance id from NotificationFactory, unlike the
                        // generator methods, which make up a new instance id for each request.
                        NotifyPropertiesRequest request = new NotifyPropertiesRequest(context,
                                networkManager, appConfig,
                                NotificationFactory.get(context).getInstanceId(), userId,
                                properties);
                        try {
                            NotifyPropertiesResponse response = request.execute();
                            FileLog.v(LOG_TAG, "response: %s", response);
                        } catch (Throwable error) {
                            FileLog.e(LOG_TAG, error, "Failed to set property: (%s - %s)", name, value);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void generateRandomUserProperties(int number) {
        // One Random serves every task queued by this call, so each user gets a different draw
        // rather than a per-task seed.
        final Random rnd = new Random();
        // A number of zero or less queues nothing; otherwise each pass queues one independent
        // task, and tasks may finish in any order.
        for (int i = 0; i < number; i++) {
            debugNetworkExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    int threadRand;
                    // Locking on rnd makes the draws from the shared generator take turns across
                    // the up to five pool threads.
                    synchronized (rnd) {
                        threadRand = rnd.nextInt();
                    }
                    // Example: a draw of -42 gives the suffix "-42", so the user id becomes
                    // RANDOM_USER_ID_PREFIX + "-42" and the email becomes the email prefix + "-42"
                    // + the postfix; two tasks that draw the same int produce identical users.
                    final String randomString = Integer.toString(threadRand);
                    final String barsUserId = RANDOM_USER_ID_PREFIX + randomString;
                    final String email = RANDOM_USER_EMAIL_PREFIX + randomString + RANDOM_USER_EMAIL_POSTFIX;
                    final String firstName = RANDOM_USER_FIRST_NAME_PREFIX + randomString;
                    final String lastName = RANDOM_USER_LAST_NAME_PREFIX + randomString;

                    // Only email and the two names go into the property map; the generated user id
                    // travels as the request's user id instead.
                    final Map<String, String> testProperties = new HashMap<>();
                    testProperties.put(PROPERTY_EMAIL, email);
                    testProperties.put(PROPERTY_FIRST_NAME, firstName);
                    testProperties.put(PROPERTY_LAST_NAME, lastName);

                    // A fresh random UUID is used as the instance id, so each generated user is
                    // sent for its own instance.
                    NotifyPropertiesRequest request = new NotifyPropertiesRequest(context,
                            networkManager, appConfig,
                            UUID.randomUUID().toString(), barsUserId, testProperties);
                    try {
                        NotifyPropertiesResponse response = request.execute();
                        FileLog.v(LOG_TAG, "response: %s", response);
                    } catch (Throwable error) {
                        FileLog.e(LOG_TAG, error, "Failed to set property: (%s - %s)", barsUserId, testProperties);
                    }
                }
            });
        }
    }

    @Override
    public void generateRandomInstancesWithUsersAndEvents(int number) {
        for (int i = 0; i < number; i++) {
            debugNetworkExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    // Each task builds its own NotifyDebugInstanceDataImpl with a new random id
                    // instead of using the injected instanceData, so the three requests below
                    // share one fake instance and no two tasks share one.
                    final NotifyDebugInstanceDataImpl instanceData = new NotifyDebugInstanceDataImpl(context);

                    final InstanceRequest instanceConfigRequest = new DebugInstanceApiRequest(networkManager,
                            params, instanceData, locationProvider,
                            simCardReader, gcmRegistrar,
                            settings, appConfig);

                    // The event name passed here decides which event this upload reports; the same
                    // instance data ties it to the instance registered below.
                    final EventsUploadRequest firstLaunchEventRequest =
                            new DebugEventsApiRequest(
                                    instanceData,
                                    networkManager,
                                    params,
                                    appConfig,
                                    settings,
                                    "AppFirstLaunch",
                                    null);

                    final EventsUploadRequest
                            inAppOpenEventRequest =
                            new DebugEventsApiRequest(
                                    instanceData,
                                    networkManager,
                                    params,
                                    appConfig,
                                    settings,
                                    "AppOpen",
                                    null);

                    // All three requests sit in one try: the instance request runs first, the two
                    // events follow only if it succeeded, and any exception skips whatever has not
                    // run yet.
                    try {
                        ConfigResponse instanceResponse = instanceConfigRequest.execute();

                        FileLog.v(LOG_TAG, "response: %s", instanceResponse);

                        // The two events are sent in sequence, first launch before open, on the
                        // same pool thread.
                        OkResponse eventsResponse1 = firstLaunchEventRequest.execute();
                        OkResponse eventsResponse2 = inAppOpenEventRequest.execute();

                        FileLog.v(LOG_TAG, "response: %s, events response: %s, %s", instanceResponse, eventsResponse1, eventsResponse2);
                    } catch (Throwable error) {
                        FileLog.e(LOG_TAG, error, "Failed create instance");
                    }
                }
            });
        }
    }

    /**
     * Tag shared by every log line written from this class.
     */
    private static final String LOG_TAG = "NotifyDebugApi";

    /**
     * Prefixes and postfix that the generator joins with a random int to build a user id, email
     * and names.
     */
    private static final String
        RANDOM_USER_ID_PREFIX = "notify_user_id_",
        RANDOM_USER_EMAIL_PREFIX = "notify_test_email_",
        RANDOM_USER_EMAIL_POSTFIX = "@test.example",
        RANDOM_USER_FIRST_NAME_PREFIX = "notify_first_name_",
        RANDOM_USER_LAST_NAME_PREFIX = "notify_last_name_";

    /**
     * Property keys sent by generateRandomUserProperties; their spelling is what the request
     * carries as names.
     */
    private static final String
        PROPERTY_EMAIL = "email",
        PROPERTY_FIRST_NAME = "FirstName",
        PROPERTY_LAST_NAME = "LastName";

    /**
     * Caps concurrent debug requests at five; further tasks wait in the pool's unbounded queue.
     */
    private static final int DEBUG_EXECUTOR_THREADS = 5;

    /**
     * One pool per NotifyDebugApiImpl, and all three public methods submit their work to it.
     */
    private final ExecutorService debugNetworkExecutor = Executors.newFixedThreadPool(DEBUG_EXECUTOR_THREADS);
}
