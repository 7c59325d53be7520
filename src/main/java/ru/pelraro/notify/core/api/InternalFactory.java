package ru.pelraro.notify.core.api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.pelraro.lanrabex.R;
import ru.pelraro.lanrabex.service.IdException;
import ru.pelraro.notify.core.gcm.GcmProcessService;
import ru.pelraro.notify.core.storage.Installation;
import ru.pelraro.notify.core.storage.UnsafeInstallation;
import ru.pelraro.notify.core.utils.FileLog;
import ru.pelraro.notify.core.utils.Utils;

/**
 * The class that initializes library internal state and handles various incoming events.
 */
public final class InternalFactory {

    /**
     * Not synchronized. Initializers must be added before the first getApiManager() call, because
     * those added afterwards never run.
     */
    private static final LinkedList<Runnable> initializerList = new LinkedList<>();

    private static final String LOG_TAG = "InternalFactory";

    private static final String WRONG_SERVER_ID_IN_MANIFEST_ERROR_FORMAT =
            "%s server id provided in Manifest is illegal";

    private static final String NO_SERVER_ID_ERROR_FORMAT =
            "%s server id must be provided ether in an application Manifest or in %s.xml " +
                    "(see %sFactory class javadoc)";

    /**
     * Manifest key we use to get app's server id.
     */
    public static final String LANRABEX_MANIFEST_SERVER_ID_KEY = "ru.pelraro.lanrabex.server_id";

    private static final String SERVER_ID_KEY_PREFIX = "server_id:";
    public static final String SERVER_ID_EMPTY = "empty";

    /**
     * Volatile fields support the double-checked lazy initialization used below.
     */
    @SuppressLint("StaticFieldLeak")
    private static volatile ApplicationModule appModule;

    private static volatile ApiComponent apiComponent;

    /**
     * A library initialization completion flag.
     */
    private static volatile boolean initialized = false;

    private static volatile String lanrabexServerId;

    /**
     * Gets current app's module.
     *
     * @return app's module
     */
    public static ApplicationModule getAppModule() {
        if (appModule == null) {
            synchronized (InternalFactory.class) {
                if (appModule == null) {
                    appModule = new ApplicationModule();
                }
            }
        }
        return appModule;
    }

    public static ApplicationModule.ApplicationStartConfig getApplicationStartConfig() {
        return getAppModule().provideStartConfig();
    }

    public static void onAppModuleUpdated() {
        // The volatile field is read once into a local. This is a no-op until the component has
        // been built.
        ApiComponent component = apiComponent;
        if (component != null) {
            component.get().onApplicationStartConfigChanged();
        }
    }

    /**
     * Lazily retrieves common app's API.
     *
     * @param context application context
     * @return common app's API
     */
    @NonNull
    public static ApiComponent getCommonApi(@NonNull Context context) {
        if (apiComponent == null) {
            synchronized (InternalFactory.class) {
                if (apiComponent == null) {
                    ApplicationModule applicationModule = getAppModule();
                    // The context is captured only when the component is first built. Contexts
                    // passed on later calls are ignored.
                    applicationModule.setContext(context);
                    apiComponent = DaggerApiComponent.builder()
                            .applicationModule(applicationModule)
                            .build();
                }
            }
        }
        return apiComponent;
    }

    /**
     * Adds a library initialization task for further executing.
     *
     * @param runnable task
     */
    public static void addInitializer(@NonNull Runnable runnable) {
        initializerList.add(runnable);
    }

    /**
     * Initializes the library on a background thread.
     *
     * @param context application context
     */
    public static void bootstrap(@NonNull final Context context) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(new Runnable() {
            @Override
            public void run() {
                getApiManager(context);
            }
        });
        executor.shutdown();
    }

    /**
     * Acquires API manager.
     *
     * @param context application context.
     * @return API manager
     */
    public static ApiManager getApiManager(@NonNull Context context) {
        if (!initialized) {
            synchronized (InternalFactory.class) {
                if (!initialized) {
                    // Initializers run once, in insertion order, under the class lock. If one
                    // throws, the flag stays false and every initializer runs again on the next
                    // call.
                    for (Runnable runnable : initializerList) {
                        runnable.run();
                    }
                    // The flag is set only after all initializers finish, so other threads never
                    // skip ahead of them.
                    initialized = true;
                }
            }
        }
        return getCommonApi(context).get();
    }

    /**
     * Passes message to the core.
     *
     * @param context application context
     * @param message message
     */
    public static void post(@NonNull Context context, @NonNull Message message) {
        getApiManager(context).post(message);
    }

    /**
     * Passes message to the core and waits for message processing completion.
     *
     * @param context application context
     * @param message message
     */
    public static void postAndWait(@NonNull Context context, @NonNull Message message) {
        getApiManager(context).postAndWait(message);
    }

    /**
     * Checks whether a current installation exists.
     *
     * @param context application context
     * @return true if a current installation exists; false otherwise
     */
    public static boolean hasInstallation(@NonNull Context context) {
        // Either kind of installation counts as existing.
        return UnsafeInstallation.hasInstallation(context) ||
                Installation.hasInstallation(context);
    }

    /**
     * Ensures that the library component is created.
     *
     * @param context application context
     */
    public static void checkInstance(@NonNull Context context) {
        getCommonApi(context);
    }

    /**
     * Checks obtained server id for being the same as the app's server id.
     *
     * @param context  application context
     * @param serverId server id obtained from an intent
     * @return true if server ids are the same; false otherwise
     */
    public static boolean checkServerId(@NonNull Context context,
                                        @NonNull String serverId) {
        String lanrabexServerId = getLanrabexServerId(context);
        return TextUtils.equals(serverId, lanrabexServerId);
    }

    /**
     * Processes incoming message intent.
     *
     * @param context  context
     * @param serverId server id obtained from a message intent
     * @param data     message body from a message intent
     */
    public static void deliverGcmMessageIntent(@NonNull Context context,
                                               @NonNull String serverId,
                                               @NonNull Map<String, String> data) {
        FileLog.v(LOG_TAG, "message received from %s with data %s", serverId, data);
        // Messages addressed to another server id are dropped silently, and so are messages that
        // arrive before an installation exists.
        if (checkServerId(context, serverId)) {
            if (hasInstallation(context)) {
                GcmProcessService.processMessage(context, serverId, data);
            }
        }
    }

    /**
     * Processes incoming message intent.
     *
     * @param context  context
     * @param serverId server id obtained from a message intent
     * @param data     data bundle from a massage intent
     */
    public static void deliverGcmMessageIntent(@NonNull Context context,
                                               @NonNull String serverId,
                                               @NonNull Bundle data) {
        // Same filtering as the Map overload.
        FileLog.v(LOG_TAG, "message received from %s with data %s", serverId, data);
        if (checkServerId(context, serverId)) {
            if (hasInstallation(context)) {
                GcmProcessService.processMessage(context, serverId, data);
            }
        }
    }

    /**
     * Refreshes push token if a current installation exists.
     *
     * @param context application context
     */
    public static void refreshGcmToken(@NonNull Context context) {
        // Without an installation there is nothing to refresh the token for.
        if (!hasInstallation(context)) {
            return;
        }
        GcmProcessService.refreshToken(context);
    }

    public static String getLanrabexServerId(@NonNull Context context) {
        // The id is resolved once and cached for the process lifetime. This includes
        // SERVER_ID_EMPTY, so later configuration changes are not picked up.
        if (lanrabexServerId == null) {
            synchronized (InternalFactory.class) {
                if (lanrabexServerId == null) {
                    lanrabexServerId = resolveServerId(context);
                }
            }
        }
        return lanrabexServerId;
    }

    public static void deleteToken(@NonNull Context context) {
        try {
            getAppModule().providePlatformManager().deleteToken(context);
        } catch (IdException exc) {
            // Failure to delete the token is only printed, not propagated.
            exc.printStackTrace();
        }
    }

    /**
     * Method returns application id from the platform manager, resources or Manifest.
     *
     * @param context application context
     * @return application id
     */
    @NonNull
    public static String resolveServerId(@NonNull Context context) {
        ApplicationModule applicationModule = getAppModule();
        // Resolution order is platform manager, then the string resource, then the Manifest entry.
        // The first non-empty value wins.
        String id = applicationModule.providePlatformManager().getId(context);
        if (id != null && !TextUtils.isEmpty(id)) {
            return id;
        }

        String idFromResources = context.getResources().getString(R.string.lanrabex_server_id);
        if (!TextUtils.isEmpty(idFromResources)) {
            return idFromResources;
        }

        boolean isDebugMode = applicationModule
                .provideStartConfig()
                .isDebugMode();
        String idFromManifest = Utils.getStringFromManifest(context, LANRABEX_MANIFEST_SERVER_ID_KEY);
        if (idFromManifest != null && !TextUtils.isEmpty(idFromManifest)) {
            // The prefix is stripped when present, e.g. "server_id:12345" yields "12345".
            if (idFromManifest.startsWith(SERVER_ID_KEY_PREFIX)) {
                String realServerId = idFromManifest.substring(SERVER_ID_KEY_PREFIX.length());
                if (TextUtils.isEmpty(realServerId)) {
                    // Debug mode only changes the log level. The result is the same either way.
                    if (isDebugMode) {
                        FileLog.e(LOG_TAG, WRONG_SERVER_ID_IN_MANIFEST_ERROR_FORMAT, "Lanrabex");
                    } else {
                        FileLog.d(LOG_TAG, WRONG_SERVER_ID_IN_MANIFEST_ERROR_FORMAT, "Lanrabex");
                    }
                } else {
                    return realServerId;
                }
            }
            // Reached with the unprefixed value, or with the raw "server_id:" value when nothing
            // follows the prefix.
            return idFromManifest;
        } else {
            if (isDebugMode) {
                FileLog.e(LOG_TAG, NO_SERVER_ID_ERROR_FORMAT, "Lanrabex", "lanrabex", "Notification");
            } else {
                FileLog.d(LOG_TAG, NO_SERVER_ID_ERROR_FORMAT, "Lanrabex", "lanrabex", "Notification");
            }
            // The sentinel is returned instead of null, so incoming ids are compared against
            // "empty".
            return SERVER_ID_EMPTY;
        }
    }
}
