/*
 * Static entry point that builds and hands out the single NotificationComponent and forwards
 * settings and push traffic to InternalFactory. initialize sets the shared initialized flag once,
 * queues creation of the api with InternalFactory and registers the platform message handler. get,
 * both push delivery methods, refreshGcmToken and reset each pass through ensureInitialized first.
 * getComponent builds the component lazily under a lock from InternalFactory's common api and app
 * module, and get returns the NotificationApi taken from it. The setters write into
 * InternalFactory's app module, and some of them then call onAppModuleUpdated.
 */
package ru.pelraro.lanrabex.api;

import app.notify.GcmMessageHandler;
import app.notify.NotificationComponent;
import app.notify.NotificationComponentImpl;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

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
import ru.pelraro.notify.core.api.NotifyApi;
import ru.pelraro.notify.core.api.UncaughtExceptionListener;
import ru.pelraro.notify.core.gcm.GcmProcessService;
import ru.pelraro.notify.core.utils.FileLog;
import ru.pelraro.notify.core.utils.LogReceiver;

/**
 * API factory class
 */
public class NotificationFactory
{
    /**
     * Each setting has two key names: a dotted manifest-style name and an underscore
     * resource-style name. Only the names are defined in this class.
     */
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

    /**
     * Key that getApiHost looks up among the debug params to replace the default host.
     */
    public static final String LANRABEX_API_HOST_DEBUG_PARAM = "api_host";

    /**
     * A broadcast action name and the extra key paired with it for the push token; this class
     * reads neither of them.
     */
    public static final String LANRABEX_PUSH_TOKEN_BROADCAST_ACTION = "ru.pelraro.lanrabex.push_token";
    public static final String LANRABEX_PUSH_TOKEN = "push_token";

    /**
     * Set only by initialize through compareAndSet and never cleared in this class, so
     * initialization runs at most once while the class is loaded.
     */
    public static final AtomicBoolean initialized = new AtomicBoolean(false);
    /**
     * Built lazily by getComponent. It is volatile so that a thread reading it as non-null outside
     * the lock also sees a fully constructed component.
     */
    public static volatile NotificationComponent component;

    /**
     * @return NotificationApi instance
     */
    public static NotificationApi get(@NonNull Context context)
    {
        // If initialize was never called, this starts it and logs an error, but it still goes on
        // to build and return the api.
        ensureInitialized(context);
        return getComponent(context).get();
    }

    public static void initialize(@NonNull Context context)
    {
        // compareAndSet lets exactly one caller through. Repeated or concurrent calls return at
        // once, even before the first caller has finished the steps below.
        if (!initialized.compareAndSet(false, true))
        {
            return;
        }

        FileLog.v("NotificationFactory", "Initialize Notify");

        // The api instance is created whenever InternalFactory runs this initializer. The
        // platform handler is registered at once, so a push or token that reaches a platform
        // service before that still finds it.
        InternalFactory.addInitializer(() -> {
            // create api instance
            getComponent(context).get();
        });

        // register platform handler
        PlatformInternalFactory.register(new GcmMessageHandler());
    }

    /**
     * Bootstraps the internal factory
     * @param context - application context
     */
    public static void bootstrap(@NonNull Context context)
    {
        // Unlike initialize, this only starts InternalFactory; it touches neither the initialized
        // flag nor the component.
        InternalFactory.bootstrap(context);
    }

    public static void enableDebugMode()
    {
        InternalFactory.getAppModule().setDebugMode();
        // The debug mode, crash mode, network sync mode and background awake mode setters all
        // follow their change with onAppModuleUpdated. setDebugParam, the log receiver, the
        // exception listener and the sync interceptor only write into the module.
        InternalFactory.onAppModuleUpdated();
    }

    public static void enableCrashMode()
    {
        InternalFactory.getAppModule().setCrashMode();
        InternalFactory.onAppModuleUpdated();
    }

    public static void setDebugParam(@NonNull String key, @Nullable Object param)
    {
        InternalFactory.getAppModule().setDebugParam(key, param);
    }

    public static Object getDebugParam(@NonNull String key)
    {
        return InternalFactory.getAppModule().getDebugParam(key);
    }

    public static void setLogReceiver(@NonNull LogReceiver receiver)
    {
        InternalFactory.getAppModule().setLogReceiver(receiver);
    }

    public static void setUncaughtExceptionListener(@NonNull UncaughtExceptionListener listener)
    {
        InternalFactory.getAppModule().setUncaughtExceptionListener(listener);
    }

    public static void setNetworkSyncMode(NetworkSyncMode networkSyncMode)
    {
        InternalFactory.getAppModule().setNetworkSyncMode(networkSyncMode);
        InternalFactory.onAppModuleUpdated();
    }

    public static void setBackgroundAwakeMode(BackgroundAwakeMode backgroundAwakeMode)
    {
        InternalFactory.getAppModule().setBackgroundAwakeMode(backgroundAwakeMode);
        InternalFactory.onAppModuleUpdated();
    }

    public static void setNetworkSyncInterceptor(@NonNull NetworkSyncInterceptor networkSyncInterceptor)
    {
        InternalFactory.getAppModule().setNetworkSyncInterceptor(networkSyncInterceptor);
    }

    public static NotificationComponent getComponent(@NonNull Context context)
    {
        // Double-checked locking. The unlocked read skips the lock once the component exists, and
        // the second check inside the lock stops two threads that both saw null from each building
        // a component.
        if (null == component)
        {
            // The lock is on InternalFactory.class, so this build is serialized with any other
            // code that synchronizes on that class.
            synchronized (InternalFactory.class)
            {
                if (null == component)
                {
                    ApiComponent commonApi = InternalFactory.getCommonApi(context);
                    ApplicationModule appModule = InternalFactory.getAppModule();
                    LifecycleCallbacksModule contextModule = new LifecycleCallbacksModule(context);
                    // checkNotNull throws if InternalFactory returned null for the common api or
                    // the app module, so no component is built from a null part.
                    ApiComponent apiComponent = Preconditions.checkNotNull(commonApi);
                    ApplicationModule module = Preconditions.checkNotNull(appModule);
                    Preconditions.checkNotNull(contextModule);
                    if (module == null)
                    {
                        module = new ApplicationModule();
                    }
                    Preconditions.checkBuilderRequirement(apiComponent, ApiComponent.class);
                    // The component is built from the app module and the common api and is written
                    // to the volatile field only after the checks above have passed.
                    component = new NotificationComponentImpl(module, apiComponent);
                }
            }
        }
        return component;
    }

    /**
     * Both overloads, for a Map payload and a Bundle payload, return
     * GcmProcessService.checkLanrabexMessage's answer unchanged and do not call ensureInitialized.
     */
    public static boolean isLanrabexGcmMessage(
        @NonNull Context context,
        @NonNull String type,
        @NonNull Map<String, String> data)
    {
        return GcmProcessService.checkLanrabexMessage(context, type, data);
    }

    public static boolean isLanrabexGcmMessage(
        @NonNull Context context,
        @NonNull String type,
        @NonNull Bundle data)
    {
        return GcmProcessService.checkLanrabexMessage(context, type, data);
    }

    public static void deliverGcmMessageIntent(
        @NonNull Context context,
        @NonNull String type,
        @NonNull Map<String, String> data)
    {
        ensureInitialized(context);
        // Recording PushReceivedUnknown with the message type is best effort: any exception is
        // logged and swallowed so the message is still handed to InternalFactory below.
        try
        {
            NotificationFactory.get(context).collectEvent(NotifyEvents.PUSH_RECEIVED_UNKNOWN, type);
        }
        catch (Exception exception)
        {
            FileLog.e("NotificationFactory", exception,
                "Error while send event about deliver message intent");
        }
        // Runs whether or not the event above was recorded.
        InternalFactory.deliverGcmMessageIntent(context, type, data);
    }

    /**
     * Same flow as the Map overload, for a Bundle payload.
     */
    public static void deliverGcmMessageIntent(
        @NonNull Context context,
        @NonNull String type,
        @NonNull Bundle data)
    {
        ensureInitialized(context);
        try
        {
            NotificationFactory.get(context).collectEvent(NotifyEvents.PUSH_RECEIVED_UNKNOWN, type);
        }
        catch (Exception exception)
        {
            FileLog.e("NotificationFactory", exception,
                "Error while send event about deliver message intent");
        }
        InternalFactory.deliverGcmMessageIntent(context, type, data);
    }

    public static void refreshGcmToken(@NonNull Context context)
    {
        ensureInitialized(context);
        InternalFactory.refreshGcmToken(context);
    }

    /**
     * Returns true only if initialize had already run. On the first call without it, this runs
     * initialize itself, logs an error and returns false; later calls then find the flag set and
     * return true.
     */
    public static boolean ensureInitialized(@NonNull Context context)
    {
        if (!initialized.get())
        {
            initialize(context);
            FileLog.e("NotificationFactory", "Lanrabex must be initialized with initialize() method before this call");
            return false;
        }
        return true;
    }

    public static void reset(@NonNull Context context)
    {
        // Because ensureInitialized initializes on its false path, the first reset on a factory
        // that was never initialized only initializes it and skips the reset; a second call then
        // resets.
        if (ensureInitialized(context))
        {
            InternalFactory.getCommonApi(context).get().reset();
        }
    }

    public static void injectApi(@NonNull NotifyApi api)
    {
        // Reads the field directly without building it, so getComponent or get must have run
        // before this.
        component.inject(api);
    }

    public static String getApiHost()
    {
        // The debug param points the SDK at another API server, e.g. a stand-in on this machine.
        Object host = getDebugParam(LANRABEX_API_HOST_DEBUG_PARAM);
        // toString lets the debug param be any object; when none is set, the built-in default host
        // is returned.
        return host != null ? host.toString() : "https://apinotify.example/";
    }

    public static String getPrintableVersion()
    {
        // Locale.US keeps the %d formatting the same in every device locale; the result spans
        // several lines, one field per line.
        return String.format(Locale.US,
            "Host: %s\n VersionName: %s\n VersionCode: %d\n Debug: %s",
            getApiHost(), "0.2.6", 2006, Boolean.FALSE);
    }
}
