/*
 * Drives the SDK through its public entry points under Robolectric and checks what reaches event
 * storage, the notification manager and a scripted HTTP server. The SdkProcess rule owns the
 * setup. start brings the SDK up as at process start, and a second call within a test acts as a
 * restart that keeps stored data. run lets the given milliseconds pass, await and awaitRequest
 * poll until a condition holds or a matching request shows up, answers maps path patterns to
 * response bodies, and requests records what was sent. push builds data in the shape the SDK
 * accepts as its own message, and lastUserId and pushToken turn the callback getters into plain
 * return values.
 */
package ru.pelraro.lanrabex.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentCallbacks2;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import dagger.Lazy;
import ru.pelraro.lanrabex.storage.eventsdb.EventStorage;
import ru.pelraro.lanrabex.testing.SdkProcess;
import ru.pelraro.notify.core.api.ApiPlugin;
import ru.pelraro.notify.core.api.InternalFactory;
import ru.pelraro.notify.core.utils.components.BusMessageType;
import ru.pelraro.notify.core.utils.components.MessageBus;
import ru.pelraro.notify.core.utils.components.MessageHandler;

/** The SDK's classes are instrumented so that they read the same clock as Android's. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"app.notify", "ru.pelraro"})
public class NotificationFactoryTest {

    private static final String SERVER_ID = "100000000001";
    @Rule
    public final SdkProcess sdk = new SdkProcess();
    // Field initializers run in declaration order, so sdk already exists when its context is read
    // here.
    private final Context context = sdk.context;

    private static Map<String, String> push(String id) {
        Map<String, String> data = new HashMap<>();
        data.put("source", "lanrabex");
        data.put("type", "notification");
        // Push data values are strings, so metadata and notification carry JSON as text; the
        // toast's landing "main" refers to the activity entry in the landing map.
        data.put("metadata", "{\"push_id\":\"" + id + "\"}");
        data.put("notification", "{\"toast\":{\"title\":\"Hi\",\"content\":\"Body\",\"landing\":\"main\"},"
                + "\"landing\":{\"main\":{\"type\":\"activity\",\"activity\":{\"template\":{\"title\":\"T\"}}}}}");
        return data;
    }

    private int shownNotifications() {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).size();
    }

    private String lastUserId(NotificationApi api) {
        // "unset" is a marker distinct from null, so a callback that reports null, as after reset,
        // still ends the wait.
        AtomicReference<String> id = new AtomicReference<>("unset");
        api.getLastUserId((userId, timestamp) -> id.set(userId));
        sdk.await("user id", () -> !"unset".equals(id.get()));
        return id.get();
    }

    private String pushToken(NotificationApi api) {
        AtomicReference<String> token = new AtomicReference<>("unset");
        api.getPushToken(token::set);
        sdk.await("push token", () -> !"unset".equals(token.get()));
        return token.get();
    }

    @Test
    public void providerInitializesAndTheApiIsBuiltWithEveryPluginInitializedOnce() throws Exception {
        sdk.start();
        assertTrue(NotificationFactory.initialized.get());
        // start alone only marks the factory initialized; the component appears after the first
        // get.
        assertNull("nothing is built before the first use", NotificationFactory.component);

        NotificationApiImpl api = (NotificationApiImpl) NotificationFactory.get(context);
        // get returns the same instance on every call.
        assertSame(api, NotificationFactory.get(context));
        InternalFactory.getApiManager(context);
        // run(0) lets queued work finish without time passing, so registration is done before the
        // handler map is read.
        sdk.run(0);

        // Reads MessageBus's private handlers map by reflection; comparing each list with its set
        // catches a handler registered twice.
        @SuppressWarnings("unchecked")
        Map<?, List<MessageHandler>> handlers =
                (Map<?, List<MessageHandler>>) SdkProcess.field(MessageBus.class, "handlers").get(api.bus);
        List<MessageHandler> registered = new ArrayList<>();
        for (List<MessageHandler> list : handlers.values()) {
            assertEquals("registered twice", new HashSet<>(list).size(), list.size());
            registered.addAll(list);
        }
        assertTrue(registered.contains(api));
        // the event storage registers a handler of its own
        assertTrue(handlers.containsKey(BusMessageType.API_SHUTDOWN));
        // Each plugin that is a MessageHandler must appear among the registered handlers, which
        // shows its setup ran; EventStorage is left out of this check.
        for (Lazy<ApiPlugin> plugin : api.getPlugins()) {
            if (plugin.get() instanceof MessageHandler && !(plugin.get() instanceof EventStorage)) {
                assertTrue(plugin.get() + " not initialized", registered.contains(plugin.get()));
            }
        }
        assertNotNull("referrer client not started", api.installReferrerComponent.get().referrerClient);
    }

    @Test
    public void eventsAndPropertiesLandInTheEventStorage() throws Exception {
        sdk.start();
        NotificationApi api = NotificationFactory.get(context);
        api.collectEvent("Plain");
        api.collectEvent("Valued", 5);
        api.collectEvent("WithParams", Collections.singletonMap("k", "v"));
        api.collectEvent("NullParam", Collections.singletonMap("k", null));
        Map<String, Object> batch = new HashMap<>();
        batch.put("BatchA", 1);
        batch.put("BatchB", "b");
        api.collectEventBatch(batch);
        api.setProperty("Prop", "p");
        // A thread-safe list, because the listener may be called from an SDK thread.
        List<String> results = new CopyOnWriteArrayList<>();
        UserPropertyApi.OnResultListener listener = new UserPropertyApi.OnResultListener() {
            @Override
            public void onSuccess() {
                results.add("ok");
            }

            @Override
            public void onFailed(Throwable throwable) {
                results.add("failed");
            }
        };
        api.setUserProperty(new UserProperty("UserProp", "u"), listener);
        // A property with an empty name must fail, so results reads [ok, failed] in call order.
        api.setUserProperty(new UserProperty("", "u"), listener);

        List<String> events = sdk.storedEvents();
        for (String expected : new String[]{"Valued=5", "BatchA=1", "BatchB=b", "Prop=p", "UserProp=u"}) {
            assertTrue(expected + " in " + events, events.contains(expected));
        }
        // Stored events read as name=value; Plain and WithParams are checked by name only, and the
        // event with a null parameter value must not be stored at all.
        assertTrue(events.toString(), events.toString().contains("Plain=") && events.toString().contains("WithParams="));
        assertFalse(events.toString(), events.toString().contains("NullParam"));
        assertEquals("[ok, failed]", results.toString());
    }

    @Test
    public void userIdInstanceIdPushTokenAndDeviceIdTracking() throws Exception {
        sdk.start();
        NotificationApi api = NotificationFactory.get(context);
        api.setUserId("user-7", true);
        assertEquals("user-7", lastUserId(api));
        assertEquals("token-1", pushToken(api));
        api.allowDeviceIdTracking(false, true);
        // The setting is read from the built component right after the call.
        assertFalse(sdk.component().apiSettings.get().isFeatureEnabled("notify_device_id_tracking"));
        String instanceId = api.getInstanceId();

        // Second start acts as a restart: the instance id and the user id must survive it.
        sdk.start();
        api = NotificationFactory.get(context);
        assertEquals(instanceId, api.getInstanceId());
        assertEquals("user-7", lastUserId(api));
    }

    @Test
    public void instanceIsRegisteredAndEventsAreUploaded() throws Exception {
        // The instance answer's config sets the events upload period to 900000 ms and turns in-app
        // off; the test waits until the settings pick both up.
        sdk.answers.put("/api/instance/[^/]+", "{\"status\":\"OK\",\"config\":{\"upload_events_timeout\":900000,\"use_inapp\":0}}");
        sdk.start();
        NotificationApi api = NotificationFactory.get(context);
        // 30 s lets the instance registration run; its PUT must mention token-1.
        sdk.run(30000);
        sdk.awaitRequest("PUT", "/api/instance/" + api.getInstanceId(), "token-1");
        NotifyApiSettings settings = sdk.component().apiSettings.get();
        sdk.await("config", () -> Long.valueOf(900000).equals(settings.getUploadEventsTimeout()));
        assertFalse(settings.isFeatureEnabled("notify_use_inapp"));

        // The third argument marks the event as immediate, so 10 s is enough for its POST.
        api.collectEvent("Now", "x", true);
        sdk.run(10000);
        sdk.awaitRequest("POST", "/events", "Now");
        sdk.run(10000);
        // until its result comes back, the immediate event's short period still holds
        sdk.await("immediate upload done", () -> sdk.component().settings.get().getValue("events_has_immediate") == null);
        api.collectEvent("Later", "y");
        // After 60 s the ordinary event is still unsent; the following 900000 ms covers the
        // configured upload period, so its POST must then appear.
        sdk.run(60000);
        assertNull(sdk.request("POST", "/events", "Later"));
        sdk.run(900000);
        sdk.awaitRequest("POST", "/events", "Later");
    }

    @Test
    public void instanceTheServerNoLongerKnowsIsRegisteredAgain() throws Exception {
        sdk.start();
        NotificationApi api = NotificationFactory.get(context);
        sdk.run(30000);
        sdk.awaitRequest("PUT", "/api/instance/" + api.getInstanceId(), "");
        // From here the events endpoint answers UNDEFINED_APPLICATION; requests is cleared so the
        // PUT awaited below can only come from registering again.
        sdk.answers.put("/api/instance/[^/]+/events", "{\"status\":\"ERROR\",\"detail_status\":\"UNDEFINED_APPLICATION\"}");
        sdk.requests.clear();

        api.collectEvent("Now", "x", true);
        sdk.run(10000);
        sdk.awaitRequest("POST", "/events", "Now");
        sdk.awaitRequest("PUT", "/api/instance/" + api.getInstanceId(), "");
    }

    @Test
    public void crashModeOnTheApiWorkerReachesTheUncaughtExceptionListener() throws Exception {
        sdk.start();
        NotificationApi api = NotificationFactory.get(context);
        sdk.run(0);
        // With crash mode on, an event name of 101 'k' characters is expected to fail on the API
        // worker, and the listener records the thread's name.
        NotificationFactory.enableCrashMode();
        CountDownLatch crashed = new CountDownLatch(1);
        AtomicReference<String> thread = new AtomicReference<>();
        NotificationFactory.setUncaughtExceptionListener((t, e) -> {
            thread.set(t.getName());
            crashed.countDown();
        });
        // The JVM default handler is cleared during the check and restored in finally so later
        // tests keep their own.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(null);
        try {
            api.collectEvent(new String(new char[101]).replace('\0', 'k'));
            assertTrue(crashed.await(10, TimeUnit.SECONDS));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        assertEquals("lanrabex_api_worker", thread.get());
    }

    @Test
    public void pushFromThePlatformServiceIsShownInAColdProcessAndNewTokenIsTaken() throws Exception {
        sdk.start();
        // The first start creates an instance; after the second start, the cold process, only the
        // messaging service is set up before the push arrives.
        NotificationFactory.get(context).getInstanceId();
        sdk.run(0);

        sdk.start();
        GcmMessageHandlerService service = Robolectric.setupService(GcmMessageHandlerService.class);
        Bundle bundle = new Bundle();
        // from carries the sender id, which must equal SERVER_ID for the push to be taken as the
        // SDK's.
        bundle.putString("from", SERVER_ID);
        for (Map.Entry<String, String> entry : push("cold-1").entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }
        service.onMessageReceived(new RemoteMessage(bundle));
        sdk.await("shown notification", () -> shownNotifications() == 1);

        // sdk.token is the token the SDK will obtain next; after onNewToken it must replace
        // token-1.
        sdk.token = "token-2";
        service.onNewToken("token-2");
        sdk.run(0);
        assertEquals("token-2", pushToken(NotificationFactory.get(context)));
    }

    @Test
    public void hostForwardedPushesTokenResetAndDebugSettings() throws Exception {
        List<String> logs = new CopyOnWriteArrayList<>();
        // Set before start so logs from start-up are caught as well; the test only needs at least
        // one.
        NotificationFactory.setLogReceiver((priority, tag, message, throwable) -> logs.add(tag + ": " + message));
        sdk.start();
        NotificationApi api = NotificationFactory.get(context);
        api.getInstanceId();
        NotificationFactory.enableDebugMode();
        NotificationFactory.setDebugParam("latitude", "55.7");
        assertEquals("55.7", InternalFactory.getApplicationStartConfig().getDebugSettings().getValue("latitude"));
        assertTrue(InternalFactory.getApplicationStartConfig().isDebugMode());

        // A push is recognized only with the matching sender and the expected data; source x alone
        // is rejected.
        assertTrue(NotificationFactory.isLanrabexGcmMessage(context, SERVER_ID, push("fwd-1")));
        assertFalse(NotificationFactory.isLanrabexGcmMessage(context, "other-sender", push("fwd-1")));
        assertFalse(NotificationFactory.isLanrabexGcmMessage(context, SERVER_ID, Collections.singletonMap("source", "x")));
        NotificationFactory.deliverGcmMessageIntent(context, SERVER_ID, push("fwd-1"));
        sdk.await("shown notification", () -> shownNotifications() == 1);
        // Delivery also stores PUSH_RECEIVED_UNKNOWN with the sender id as its value.
        assertTrue(sdk.storedEvents().contains(NotifyEvents.PUSH_RECEIVED_UNKNOWN + "=" + SERVER_ID));

        sdk.token = "token-3";
        NotificationFactory.refreshGcmToken(context);
        sdk.run(0);
        assertEquals("token-3", pushToken(api));

        api.setUserId("user-8", true);
        // reset clears the user id just set, so the callback then reports null.
        NotificationFactory.reset(context);
        assertNull(lastUserId(api));
        assertTrue(logs.toString(), logs.size() > 0);
    }

    @Test
    public void activityFragmentSessionLowMemoryAndCrashAreTracked() throws Exception {
        sdk.start();
        NotificationFactory.get(context).setTrackingNameMap(Collections.singletonMap(FragmentActivity.class, "Home"));
        sdk.run(0);
        // setup runs create, start and resume; commitNow adds the fragment at once so its attach
        // is recorded before pause and stop.
        ActivityController<FragmentActivity> activity = Robolectric.buildActivity(FragmentActivity.class).setup();
        activity.get().getSupportFragmentManager().beginTransaction().add(new Fragment(), "pane").commitNow();
        activity.pause().stop();
        ((Application) context).onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(null);
        try {
            // The SDK's uncaught-exception handler is called directly on the test thread, with the
            // default handler cleared around it and restored after.
            InternalFactory.getAppModule().provideThreadUncaughtExceptionHandler()
                    .uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }

        String events = sdk.storedEvents().toString();
        // Activity events use the mapped name Home instead of the class name; AppOpen and
        // UnhandledException are checked by name only.
        for (String expected : new String[]{"NotifyActivityStarted=Home",
                "NotifyActivityStopped=Home", "NotifyFragmentAttached=pane", "AppOpen=",
                NotifyEvents.ON_LOW_MEMORY + "=" + ComponentCallbacks2.TRIM_MEMORY_COMPLETE, "UnhandledException="}) {
            assertTrue(expected + " in " + events, events.contains(expected));
        }
    }

    @Test
    public void installReferrerIsRecordedOnceFromBothSourcesAndTimeZoneChangeReachesTheSdk() throws Exception {
        // Installs the store package and binds its referrer service to a Binder stub returning
        // utm_source=play, so the SDK's referrer client has a value to read.
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        store.versionCode = 80837300;
        store.applicationInfo = new ApplicationInfo();
        store.applicationInfo.packageName = store.packageName;
        shadowOf(context.getPackageManager()).installPackage(store);
        ComponentName service = new ComponentName(store.packageName,
                "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        String action = "com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE";
        shadowOf(context.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(context.getPackageManager()).addIntentFilterForService(service, new IntentFilter(action));
        Bundle details = new Bundle();
        details.putString("install_referrer", "utm_source=play");
        shadowOf((Application) context).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(action).setComponent(service), service, new IGetInstallReferrerService.Stub() {
                    @Override
                    public Bundle c(Bundle request) {
                        return details;
                    }
                });

        // The first start reads the service's referrer and registers; after the second start a
        // broadcast supplies a legacy referrer, and each must be stored exactly once across both
        // starts.
        sdk.start();
        NotificationFactory.get(context);
        sdk.run(30000);
        sdk.awaitRequest("PUT", "", "token-1");
        sdk.start();
        NotificationFactory.get(context);
        sdk.run(0);
        context.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(context.getPackageName()).putExtra("referrer", "utm_source=legacy"));
        sdk.awaitRequest("PUT", "", "utm_source=legacy");
        List<String> events = sdk.storedEvents();
        assertEquals(events.toString(), 1, Collections.frequency(events, "InstallReferrer=utm_source=play"));
        assertEquals(events.toString(), 1, Collections.frequency(events, "InstallReferrer=utm_source=legacy"));

        // Remembers the count so the wait accepts only an instance PUT sent after the time-zone
        // broadcast.
        int instanceRequests = sdk.requests.size();
        context.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED).putExtra("time-zone", "Europe/Moscow"));
        sdk.await("instance request after the time-zone change", () -> sdk.requests.size() > instanceRequests
                && sdk.requests.get(sdk.requests.size() - 1).method.equals("PUT")
                && sdk.requests.get(sdk.requests.size() - 1).path.startsWith("/api/instance/"));
    }
}
