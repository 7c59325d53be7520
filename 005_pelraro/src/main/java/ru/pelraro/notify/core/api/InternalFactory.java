package ru.pelraro.notify.core.api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.huawei.agconnect.config.AGConnectServicesConfig;

import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.pelraro.notify.core.gcm.GcmProcessService;
import ru.pelraro.notify.core.storage.Installation;
import ru.pelraro.notify.core.storage.UnsafeInstallation;

public final class InternalFactory {
    public static final String LIBVERIFY_MANIFEST_SERVER_ID_KEY = "ru.pelraro.libverify.server_id";
    public static final String LANRABEX_MANIFEST_SERVER_ID_KEY = "ru.pelraro.lanrabex.server_id";

    private static final String SERVER_ID_KEY_PREFIX = "server_id:";
    private static final String LOG_TAG = "InternalFactory";
    private static final String SERVER_ID_EMPTY = "empty";
    private static final String NO_SERVER_ID_ERROR_FORMAT = "%s server id must be provided ether in an application Manifest or in %s.xml (see %sFactory class javadoc)";
    private static final String WRONG_SERVER_ID_IN_MANIFEST_ERROR_FORMAT = "%s server id provided in Manifest is illegal";

    /**
     * appModule keeps the Context set in getCommonApi, hence the lint suppression.
     */
    @SuppressLint("StaticFieldLeak")
    private static volatile ApplicationModule appModule;
    private static volatile ApiComponent apiComponent;
    private static final LinkedList<Runnable> initializerList = new LinkedList<>();
    private static volatile boolean initialized = false;
    private static volatile String libverifyServerId;
    private static volatile String lanrabexServerId;

    @NonNull
    public static ApiComponent getCommonApi(@NonNull final Context context) {
        // The field is volatile, so a read outside the lock sees a fully built component. Only the
        // first caller's context goes into the module; later contexts are ignored.
        if (apiComponent == null) { // Double check locking
            synchronized (InternalFactory.class) {
                if (apiComponent == null) {
                    ApplicationModule module = getAppModule();
                    module.setContext(context);
                    apiComponent = DaggerApiComponent.builder().applicationModule(module).build();
                }
            }
        }
        return apiComponent;
    }

    public static ApplicationModule getAppModule() {
        if (appModule == null) { // Double check locking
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

    /**
     * Does nothing until getCommonApi has built the component.
     */
    public static void onAppModuleUpdated() {
        ApiComponent component = apiComponent;
        if (component != null) {
            component.get().onApplicationStartConfigChanged();
        }
    }

    /**
     * Initializers run once, on the first bootstrap, post or postAndWait. Ones added after that
     * never run.
     */
    public static void addInitializer(@NonNull Runnable initializerCallback) {
        initializerList.add(initializerCallback);
    }

    /**
     * Returns at once; initialization happens on a new background thread.
     */
    public static void bootstrap(@NonNull final Context context) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(new Runnable() {
            @Override
            public void run() {
                initAndGetApiManager(context);
            }
        });
        executor.shutdown();
    }

    /**
     * Initializers run under the class lock before the flag is set, so concurrent callers wait
     * until all have finished. If one throws, the flag stays false and the whole list runs again
     * on the next call.
     */
    private static ApiManager initAndGetApiManager(@NonNull Context context) {
        if (!initialized) { // Double check locking
            synchronized (InternalFactory.class) {
                if (!initialized) {
                    for (Runnable cb : initializerList) {
                        cb.run();
                    }
                    initialized = true;
                }
            }
        }

        return InternalFactory.getCommonApi(context).get();
    }

    public static void post(@NonNull final Context context, @NonNull Message message) {
        initAndGetApiManager(context).post(message);
    }

    public static void postAndWait(@NonNull final Context context, @NonNull Message message) {
        initAndGetApiManager(context).postAndWait(message);
    }

    public static boolean hasInstallation(@NonNull Context context) {
        // An installation in either store is enough.
        return UnsafeInstallation.hasInstallation(context) || Installation.hasInstallation(context);
    }

    /**
     * Makes sure the common API component has been created.
     *
     * @param context application context
     */
    public static void checkInstance(@NonNull final Context context) {
        getCommonApi(context);
    }

    /**
     * Compares with the app id from the services config. A null id there makes every check false.
     */
    public static boolean checkServerId(@NonNull Context context, @NonNull String serverId) {
        return TextUtils.equals(serverId, getLanrabexServerId(context));
    }

    /**
     * Messages from another sender, or arriving before an installation exists, are dropped without
     * notice.
     */
    public static void deliverGcmMessageIntent(@NonNull final Context context, @NonNull String from, @NonNull Map<String, String> data) {
        if (checkServerId(context, from) && hasInstallation(context)) {
            GcmProcessService.processMessage(context, from, data);
        }
    }

    public static void deliverGcmMessageIntent(@NonNull final Context context, @NonNull String from, @NonNull Bundle bundle) {
        if (checkServerId(context, from) && hasInstallation(context)) {
            GcmProcessService.processMessage(context, from, bundle);
        }
    }

    /**
     * Skipped until an installation exists.
     */
    public static void refreshGcmToken(@NonNull Context appContext) {
        if (!hasInstallation(appContext)) {
            return;
        }

        GcmProcessService.refreshToken(appContext);
    }

    public static String getLanrabexServerId(@NonNull Context context) {
        // Cached after the first non-null read. A null result is looked up again on each call.
        if (lanrabexServerId == null) { // Double check locking
            synchronized (InternalFactory.class) {
                if (lanrabexServerId == null) {
                    lanrabexServerId = AGConnectServicesConfig.fromContext(context).getString("client/app_id");
                }
            }
        }
        return lanrabexServerId;
    }
}
