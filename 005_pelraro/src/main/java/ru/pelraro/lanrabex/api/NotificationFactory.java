/*
 * Static entry point of the SDK. It holds a process-wide initialization flag and a lazily built
 * dependency component. Each public call either updates the shared ApplicationModule through
 * InternalFactory or goes through the component's NotificationApi. initialize() is expected before
 * other calls; get, both deliverGcmMessageIntent overloads, refreshGcmToken and reset call it
 * themselves when it was skipped, and log an error. The component is built once, on first need,
 * from InternalFactory's common component, the app module and a LifecycleCallbacksModule, and is
 * reused afterwards.
 */
package ru.pelraro.lanrabex.api;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.pelraro.notify.core.api.ApiComponent;
import ru.pelraro.notify.core.api.ApplicationModule;
import ru.pelraro.notify.core.api.BackgroundAwakeMode;
import ru.pelraro.notify.core.api.InternalFactory;
import ru.pelraro.notify.core.api.NetworkSyncInterceptor;
import ru.pelraro.notify.core.api.NetworkSyncMode;
import ru.pelraro.notify.core.api.UncaughtExceptionListener;
import ru.pelraro.notify.core.gcm.GcmProcessService;
import ru.pelraro.notify.core.utils.FileLog;
import ru.pelraro.notify.core.utils.LogReceiver;

public class NotificationFactory {

    public static final String LANRABEX_MANIFEST_SERVER_ID_KEY = "ru.pelraro.lanrabex.server_id";
    public static final String LANRABEX_RESOURCE_SERVER_ID_KEY = "lanrabex_server_id";
    public static final String LANRABEX_MANIFEST_APPLICATION_ID_KEY = "ru.pelraro.lanrabex.application_id";
    public static final String LANRABEX_RESOURCE_APPLICATION_ID_KEY = "lanrabex_application_id";
    public static final String LANRABEX_MANIFEST_APPLICATION_SECRET_KEY = "ru.pelraro.lanrabex.application_secret";
    public static final String LANRABEX_RESOURCE_APPLICATION_SECRET_KEY = "lanrabex_application_secret";
    public static final String LANRABEX_MANIFEST_APPLICATION_NAME_KEY = "ru.pelraro.lanrabex.application_name";
    public static final String LANRABEX_RESOURCE_APPLICATION_NAME_KEY = "lanrabex_application_name";
    public static final String LANRABEX_MANIFEST_APPLICATION_KEY_KEY = "ru.pelraro.lanrabex.application_key";
    public static final String LANRABEX_RESOURCE_APPLICATION_KEY_KEY = "lanrabex_application_key";
    public static final String LANRABEX_DIRECT_PUSH_BROADCAST_ACTION = "ru.pelraro.lanrabex.direct_push";
    public static final String LANRABEX_PUSH_TOKEN_BROADCAST_ACTION = "ru.pelraro.lanrabex.push_token";
    public static final String LANRABEX_DIRECT_PUSH_PAYLOAD_KEY = "direct_push_payload";
    public static final String LANRABEX_DIRECT_PUSH_ID_KEY = "direct_push_id";
    public static final String LANRABEX_PUSH_TOKEN = "push_token";
    /**
     * Set by the first successful initialize() and never cleared here, so it tells whether
     * initialize was ever called, not whether the component already exists.
     */
    private static final AtomicBoolean initialized = new AtomicBoolean(false);
    /**
     * Built once by getComponent; volatile so the unlocked null check on another thread sees a
     * fully published instance.
     */
    private static volatile NotifyApiComponent component;

    @NonNull
    public static NotificationApi get(@NonNull final Context context) {
        // A skipped initialization is tolerated: it is performed here and reported as an error,
        // and the component is then built directly below regardless of when the registered
        // initializer runs.
        if (!initialized.get()) {
            initialize(context);
            FileLog.e("NotificationFactory", "Lanrabex must be initialized with initialize() method before this call");
        }

        return getComponent(context).getApi();
    }

    public static void initialize(@NonNull final Context context) {
        // compareAndSet lets only the first caller through, even under concurrent calls; later
        // calls return without registering a second initializer.
        if (!initialized.compareAndSet(false, true)) {
            return;
        }

        FileLog.v("NotificationFactory", "Initialize Notify");
        // The initializer only forces the component and its NotificationApi to be created; when it
        // runs is decided by InternalFactory.
        InternalFactory.addInitializer(new Runnable() {
            @Override
            public void run() {
                getComponent(context).getApi();
            }
        });
    }

    public static void bootstrap(@NonNull final Context context) {
        InternalFactory.bootstrap(context);
    }

    public static void enableDebugMode() {
        InternalFactory.getAppModule().setDebugMode();
        // onAppModuleUpdated follows the changes to debug mode, network sync mode and background
        // awake mode. Debug params, the log receiver, the exception listener and the sync
        // interceptor are stored without it.
        InternalFactory.onAppModuleUpdated();
    }

    public static void setDebugParam(@NonNull String key, @Nullable Object value) {
        InternalFactory.getAppModule().setDebugParam(key, value);
    }

    @Nullable
    public static Object getDebugParam(@NonNull String key) {
        return InternalFactory.getAppModule().getDebugParam(key);
    }

    public static void setLogReceiver(@NonNull LogReceiver logReceiver) {
        InternalFactory.getAppModule().setLogReceiver(logReceiver);
    }

    public static void setUncaughtExceptionListener(@NonNull UncaughtExceptionListener listener) {
        InternalFactory.getAppModule().setUncaughtExceptionListener(listener);
    }

    public static void setNetworkSyncMode(NetworkSyncMode mode) {
        InternalFactory.getAppModule().setNetworkSyncMode(mode);
        InternalFactory.onAppModuleUpdated();
    }

    public static void setBackgroundAwakeMode(BackgroundAwakeMode mode) {
        InternalFactory.getAppModule().setBackgroundAwakeMode(mode);
        InternalFactory.onAppModuleUpdated();
    }

    public static void setNetworkSyncInterceptor(@NonNull NetworkSyncInterceptor networkSyncInterceptor) {
        InternalFactory.getAppModule().setNetworkSyncInterceptor(networkSyncInterceptor);
    }

    private static NotifyApiComponent getComponent(@NonNull final Context context) {
        // Double-checked locking: the outer test skips the lock once the component is built, and
        // the inner test stops a thread that waited on the lock from building a second one. The
        // lock is InternalFactory.class, so this also serializes with any other code synchronizing
        // on that class.
        if (component == null) {
            synchronized (InternalFactory.class) {
                if (component == null) {
                    ApiComponent commonComponent = InternalFactory.getCommonApi(context);
                    ApplicationModule appModule = InternalFactory.getAppModule();

                    // A new LifecycleCallbacksModule is created on each build, which happens only
                    // while component is still null.
                    LifecycleCallbacksModule module = new LifecycleCallbacksModule(context);

                    // The generated Dagger builder joins the shared API component, the app module
                    // and the lifecycle module into the one NotifyApiComponent.
                    component = DaggerNotifyApiComponent.builder()
                            .apiComponent(commonComponent)
                            .applicationModule(appModule)
                            .lifecycleCallbacksModule(module)
                            .build();
                }
            }
        }

        return component;
    }

    /**
     * This method used for identify push messages from Lanrabex SDK.
     *
     * @param context  - any of android context
     * @param from     - sender of the message
     * @param dataHash - Sender data
     * @return true if message was from Lanrabex, false otherwise.
     */
    public static boolean isLanrabexGcmMessage(@NonNull Context context, @NonNull String from, @NonNull Map<String, String> dataHash) {
        return GcmProcessService.checkLanrabexMessage(context, from, dataHash);
    }

    /**
     * This method used for identify push messages from Lanrabex SDK.
     *
     * @param context - any of android context
     * @param from    - sender of the message
     * @param bundle  - Sender data
     * @return true if message was from Lanrabex, false otherwise.
     */
    public static boolean isLanrabexGcmMessage(@NonNull Context context, @NonNull String from, @NonNull Bundle bundle) {
        return GcmProcessService.checkLanrabexMessage(context, from, bundle);
    }

    /**
     * This method used for deliver received and identified as Lanrabex push message to the SDK,
     * before, you need use isLanrabexGcmMessage method for check that the message from Lanrabex SDK.
     *
     * @param context  - any of android context
     * @param from     - sender of the message
     * @param dataHash - Sender data
     */
    public static void deliverGcmMessageIntent(@NonNull Context context, @NonNull String from, @NonNull Map<String, String> dataHash) {
        // Same fallback as in get(): initialize now, log that it was missing, then carry on.
        if (!initialized.get()) {
            initialize(context);
            FileLog.e("NotificationFactory", "Lanrabex must be initialized with initialize() method before this call");
        }

        // Recording PushReceivedUnknown, with the sender as data, is wrapped so that a failure in
        // get() or collectEvent is only logged and the message is still delivered below.
        try {
            get(context).collectEvent(NotifyEvents.PUSH_RECEIVED_UNKNOWN, from);
        } catch (Exception e) {
            FileLog.e("NotificationFactory", e, "Error while send event about deliver message intent");
        }

        InternalFactory.deliverGcmMessageIntent(context, from, dataHash);
    }

    /**
     * This method used for deliver received and identified as Lanrabex push message to the SDK,
     * before, you need use isLanrabexGcmMessage method for check that the message from Lanrabex SDK.
     *
     * @param context - any of android context
     * @param from    - sender of the message
     * @param bundle  - Sender data
     */
    public static void deliverGcmMessageIntent(@NonNull Context context, @NonNull String from, @NonNull Bundle bundle) {
        // Bundle variant of the overload above, with the same fallback, event and delivery order.
        if (!initialized.get()) {
            initialize(context);
            FileLog.e("NotificationFactory", "Lanrabex must be initialized with initialize() method before this call");
        }

        try {
            get(context).collectEvent(NotifyEvents.PUSH_RECEIVED_UNKNOWN, from);
        } catch (Exception e) {
            FileLog.e("NotificationFactory", e, "Error while send event about deliver message intent");
        }

        InternalFactory.deliverGcmMessageIntent(context, from, bundle);
    }

    /**
     * Refresh GCM token for Lanrabex SDK
     *
     * @param context - any of android context
     */
    public static void refreshGcmToken(@NonNull Context context) {
        // After the initialization fallback, the token refresh itself is left to InternalFactory.
        if (!initialized.get()) {
            initialize(context);
            FileLog.e("NotificationFactory", "Lanrabex must be initialized with initialize() method before this call");
        }

        InternalFactory.refreshGcmToken(context);
    }

    public static void reset(@NonNull final Context context) {
        // init records whether initialization had happened before this call. If it had not, the
        // call only initializes and skips the reset, so a reset issued first does nothing beyond
        // initialization.
        boolean init = true;
        if (!initialized.get()) {
            initialize(context);
            init = false;
            FileLog.e("NotificationFactory", "Lanrabex must be initialized with initialize() method before this call");
        }

        if (init) {
            // The reset goes through InternalFactory's common component, not through the
            // NotifyApiComponent built in this class.
            InternalFactory.getCommonApi(context).get().reset();
        }
    }

    public static String getApiHost() {
        return "https://api.push-service.example/";
    }

    public static String getPrintableVersion() {
        // Locale.US keeps the %d version code free of locale-specific digits, and the host line is
        // taken from getApiHost(), so both always agree.
        return String.format(
                Locale.US,
                "Host: %s\n" +
                        " VersionName: %s\n" +
                        " VersionCode: %d\n" +
                        " Debug: %s",
                getApiHost(),
                "0.2.1-huawei-debug",
                2001,
                false
        );
    }
}
