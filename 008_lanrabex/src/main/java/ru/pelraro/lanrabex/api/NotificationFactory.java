package ru.pelraro.lanrabex.api;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import dagger.internal.Preconditions;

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
import ru.pelraro.notify.core.utils.LogReceiver;

/**
 * Access to library components
 */
public class NotificationFactory {
    /**
     * Public key names shared with host applications. Changing a value breaks setups that already
     * use the old string.
     */
    public static final String LANRABEX_MANIFEST_SERVER_ID_KEY =
            "ru.pelraro.lanrabex.server_id";
    public static final String LANRABEX_RESOURCE_SERVER_ID_KEY =
            "lanrabex_server_id";

    public static final String LANRABEX_MANIFEST_APPLICATION_ID_KEY =
            "ru.pelraro.lanrabex.application_id";
    public static final String LANRABEX_RESOURCE_APPLICATION_ID_KEY =
            "lanrabex_application_id";

    public static final String LANRABEX_MANIFEST_APPLICATION_SECRET_KEY =
            "ru.pelraro.lanrabex.application_secret";
    public static final String LANRABEX_RESOURCE_APPLICATION_SECRET_KEY =
            "lanrabex_application_secret";

    public static final String LANRABEX_MANIFEST_APPLICATION_NAME_KEY =
            "ru.pelraro.lanrabex.application_name";
    public static final String LANRABEX_RESOURCE_APPLICATION_NAME_KEY =
            "lanrabex_application_name";

    public static final String LANRABEX_MANIFEST_APPLICATION_KEY_KEY =
            "ru.pelraro.lanrabex.application_key";
    public static final String LANRABEX_RESOURCE_APPLICATION_KEY_KEY =
            "lanrabex_application_key";

    /**
     * Broadcast action and extra names. Senders and receivers must use exactly these strings.
     */
    public static final String LANRABEX_DIRECT_PUSH_BROADCAST_ACTION =
            "ru.pelraro.lanrabex.direct_push";
    public static final String LANRABEX_PUSH_TOKEN_BROADCAST_ACTION =
            "ru.pelraro.lanrabex.push_token";

    public static final String LANRABEX_DIRECT_PUSH_PAYLOAD_KEY =
            "direct_push_payload";
    public static final String LANRABEX_DIRECT_PUSH_ID_KEY =
            "direct_push_id";
    public static final String LANRABEX_PUSH_TOKEN = "push_token";

    /**
     * Volatile so the unlocked read in getComponent sees a fully built component.
     */
    private static volatile NotificationComponent instance;

    /**
     * Guards initialize() so that only one initializer is ever registered.
     */
    private static final AtomicBoolean initialized = new AtomicBoolean(false);

    /**
     * Get instance of {@link NotificationApi}
     *
     * @param context any context
     * @return instance of {@link NotificationApi} for work with library components
     */
    public static NotificationApi get(@NonNull final Context context) {
        // Does not check initialize(); the component is built here on first use if it does not
        // exist yet.
        return getComponent(context).getNotificationApi();
    }

    /**
     * Initialization of library, method must be called once
     *
     * @param context any context
     */
    public static void initialize(@NonNull final Context context) {
        // compareAndSet makes the check and the set one atomic step. Of two racing calls, exactly
        // one registers the initializer and the other throws.
        if (initialized.compareAndSet(false, true)) {
            // Component creation is deferred to InternalFactory's initializer instead of running
            // here.
            InternalFactory.addInitializer(new Runnable() {
                @Override
                public void run() {
                    // The result is ignored; the call is made only so that the component gets
                    // created.
                    getComponent(context).getNotificationApi();
                }
            });
        } else {
            // Any second call throws, whichever thread or caller makes it.
            throw new IllegalStateException(
                    "initialize() must be called once before any other lanrabex method calls");
        }
    }

    /**
     * Bootstrap library configuration
     *
     * @param context     any context
     */
    public static void bootstrap(@NonNull final Context context) {
        InternalFactory.bootstrap(context);
    }

    /**
     * Method for enabling debug mode
     */
    public static void enableDebugMode() {
        InternalFactory.getAppModule().setDebugMode();
        // Propagates the changed module. setDebugParam, setLogReceiver,
        // setUncaughtExceptionListener and setNetworkSyncInterceptor do not make this call.
        InternalFactory.onAppModuleUpdated();
    }

    /**
     * Method for debug parameters setting
     */
    public static void setDebugParam(@NonNull String name, @Nullable Object value) {
        InternalFactory.getAppModule().setDebugParam(name, value);
    }

    /**
     * Method for debug parameters receive
     */
    public static Object getDebugParam(@NonNull String name) {
        return InternalFactory.getAppModule().getDebugParam(name);
    }

    /**
     * Method of log sending to receiver
     *
     * @param receiver any log receiver
     */
    public static void setLogReceiver(@NonNull LogReceiver receiver) {
        InternalFactory.getAppModule().setLogReceiver(receiver);
    }

    /**
     * Method for uncaught exception catching
     *
     * @param listener any exception catching listener
     */
    public static void setUncaughtExceptionListener(@NonNull UncaughtExceptionListener listener) {
        InternalFactory.getAppModule().setUncaughtExceptionListener(listener);
    }

    /**
     * Method for setting network sync strategy
     *
     * @param mode type of strategy
     */
    public static void setNetworkSyncMode(NetworkSyncMode mode) {
        InternalFactory.getAppModule().setNetworkSyncMode(mode);
        InternalFactory.onAppModuleUpdated();
    }

    /**
     * Method for setting background awake strategy
     *
     * @param mode type of strategy
     */
    public static void setBackgroundAwakeMode(BackgroundAwakeMode mode) {
        InternalFactory.getAppModule().setBackgroundAwakeMode(mode);
        InternalFactory.onAppModuleUpdated();
    }

    /**
     * Method for setting network sync interceptor
     *
     * @param networkSyncInterceptor network sync interceptor
     */
    public static void setNetworkSyncInterceptor(@NonNull NetworkSyncInterceptor networkSyncInterceptor) {
        InternalFactory.getAppModule().setNetworkSyncInterceptor(networkSyncInterceptor);
    }

    /**
     * Double-checked locking: once the component exists, the unlocked read is enough. Locking on
     * InternalFactory.class ensures only one thread builds it.
     */
    private static NotificationComponent getComponent(@NonNull Context context) {
        if (instance == null) {
            synchronized (InternalFactory.class) {
                if (instance == null) {
                    final ApiComponent apiComponent = InternalFactory.getCommonApi(context);
                    final ApplicationModule applicationModule = InternalFactory.getAppModule();
                    final ActivityLifecycleModule activityLifecycleModule = new ActivityLifecycleModule(context);
                    final NotificationComponentImpl.Builder builder = new NotificationComponentImpl.Builder((byte) 0);
                    // checkNotNull throws NullPointerException if InternalFactory returns null, so
                    // the component is never built with a missing dependency.
                    builder.apiComponent = Preconditions.checkNotNull(apiComponent);
                    builder.applicationModule = Preconditions.checkNotNull(applicationModule);
                    // the lifecycle module is only validated, it is not kept by the builder
                    Preconditions.checkNotNull(activityLifecycleModule);
                    if (builder.applicationModule == null) {
                        builder.applicationModule = new ApplicationModule();
                    }
                    if (builder.apiComponent == null) {
                        throw new IllegalStateException(ApiComponent.class.getCanonicalName() + " must be set");
                    }
                    instance = new NotificationComponentImpl(builder, (byte) 0);
                }
            }
        }
        return instance;
    }

    /**
     * Check if message is lanrabex
     *
     * @param context  any context
     * @param senderId any sender id
     * @param bundle   message payload values bundle
     * @return true if message payload correspond to lanrabex
     */
    public static boolean isLanrabexGcmMessage(@NonNull Context context, @NonNull String senderId, @NonNull Bundle bundle) {
        // Needs no prior initialize(), unlike deliverGcmMessageIntent.
        return GcmProcessService.checkLanrabexMessage(context, senderId, bundle);
    }

    /**
     * Check if message is lanrabex
     *
     * @param context  any context
     * @param senderId any sender id
     * @param data     message payload values map
     * @return true if message payload correspond to lanrabex
     */
    public static boolean isLanrabexGcmMessage(@NonNull Context context, @NonNull String senderId, @NonNull Map<String, String> data) {
        return GcmProcessService.checkLanrabexMessage(context, senderId, data);
    }

    /**
     * Deliver message direct to data processing service
     *
     * @param context  any context
     * @param senderId any sender id
     * @param bundle   message payload values bundle
     * @throws IllegalStateException if {@link #initialize(Context)} method was not called
     */
    public static void deliverGcmMessageIntent(@NonNull Context context, @NonNull String senderId, @NonNull Bundle bundle) {
        // Requires initialize(). Without it the call throws instead of silently dropping the
        // message.
        if (initialized.get()) {
            InternalFactory.deliverGcmMessageIntent(context, senderId, bundle);
        } else {
            throw new IllegalStateException(
                    "Lanrabex must be initialized with initialize() method before this call");
        }
    }

    /**
     * Deliver message direct to data processing service
     *
     * @param context  any context
     * @param senderId any sender id
     * @param data     message payload values map
     * @throws IllegalStateException if {@link #initialize(Context)} method was not called
     */
    public static void deliverGcmMessageIntent(@NonNull Context context, @NonNull String senderId, @NonNull Map<String, String> data) {
        if (initialized.get()) {
            InternalFactory.deliverGcmMessageIntent(context, senderId, data);
        } else {
            throw new IllegalStateException(
                    "Lanrabex must be initialized with initialize() method before this call");
        }
    }

    /**
     * Refresh GCM token
     *
     * @param context any context
     * @throws IllegalStateException if {@link #initialize(Context)} method was not called
     */
    public static void refreshGcmToken(@NonNull Context context) {
        if (initialized.get()) {
            InternalFactory.refreshGcmToken(context);
        } else {
            throw new IllegalStateException(
                    "Lanrabex must be initialized with initialize() method before this call");
        }
    }

    /**
     * Reset application common api state
     */
    public static void reset(@NonNull Context context) {
        if (initialized.get()) {
            // Resets the common api obtained from InternalFactory, not the notification component
            // held here.
            InternalFactory.getCommonApi(context).get().reset();
        } else {
            throw new IllegalStateException(
                    "Lanrabex must be initialized with initialize() method before this call");
        }
    }

    /**
     * Get service api host
     *
     * @return host of library service synchronization
     */
    public static String getApiHost() {
        return "https://push-api.example/";
    }

    /**
     * Get printable library version info
     *
     * @return version string
     */
    public static String getPrintableVersion() {
        // Locale.US keeps the %d output independent of the device locale. The host literal below
        // must stay equal to the one in getApiHost().
        return String.format(Locale.US,
                "Host: %s\n" +
                        " VersionName: %s\n" +
                        " VersionCode: %d\n" +
                        " Debug: %s",
                "https://push-api.example/",
                "0.1.186-firebase-support-notify-support-v143-sdk-26",
                187,
                Boolean.FALSE);
    }
}
