/*
 * Holds the library settings in volatile fields that setters may change at any time, and hands
 * them to the injection graph through its @Provides methods. The two config classes and
 * DebugSettings read those fields on each call instead of copying them, so one instance of each
 * serves every holder. setContext has to come first: provideContext returns the field as is, and
 * the crash handler reports to the library only once a context is set. The platform manager is
 * made lazily, once per module.
 */
package ru.pelraro.notify.core.api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;

import dagger.Module;
import dagger.Provides;
import ru.pelraro.lanrabex.api.NotifyResourceParams;
import ru.pelraro.lanrabex.api.PlatformManager;
import ru.pelraro.notify.core.storage.KeyValueStorage;
import ru.pelraro.notify.core.utils.FileLog;
import ru.pelraro.notify.core.utils.LogReceiver;
import ru.pelraro.notify.core.utils.SocketFactoryProvider;
import ru.pelraro.notify.core.utils.components.BusMessageType;
import ru.pelraro.notify.core.utils.components.MessageBusUtils;

/**
 * Process-wide settings of the library, held by InternalFactory. The configs it provides are live
 * views of its fields, so a mode set after the graph was built is seen by every holder.
 */
@Module
public class ApplicationModule {

    /**
     * Stored as given; volatile so a context set on one thread is seen by providers and the crash
     * handler on others.
     */
    @SuppressLint("StaticFieldLeak")
    private volatile Context context;
    private volatile boolean debugMode;
    private volatile boolean crashMode;
    /**
     * ConcurrentHashMap cannot hold null values, which is why setDebugParam turns a null into a
     * removal.
     */
    private final ConcurrentHashMap<String, Object> debugParams = new ConcurrentHashMap<>();
    private volatile UncaughtExceptionListener uncaughtExceptionListener;
    /**
     * Defaults: sync on any network and alarms allowed to wake the device, until a setter changes
     * them.
     */
    private volatile NetworkSyncMode networkSyncMode = NetworkSyncMode.ANY;
    private volatile NetworkSyncInterceptor networkSyncInterceptor;
    private volatile BackgroundAwakeMode backgroundAwakeMode = BackgroundAwakeMode.ENABLED;
    private volatile PlatformManager platformManager;

    /**
     * Made once with the module, so every provider call and every injected holder share these
     * instances.
     */
    private final ApplicationStartConfig startConfig = new ApplicationStartConfig();
    private final NetworkPolicyConfig policyConfig = new NetworkPolicyConfig();
    private final KeyValueStorage debugSettings = new DebugSettings();

    public ApplicationModule() {
    }

    /**
     * Debug and crash flags and the debug parameters, read at the time of each call.
     */
    public final class ApplicationStartConfig {
        public boolean isDebugMode() {
            return debugMode;
        }

        public boolean isCrashMode() {
            return crashMode;
        }

        /**
         * The debug parameters set through setDebugParam, read as a key-value storage.
         */
        @Nullable
        public KeyValueStorage getDebugSettings() {
            return debugSettings;
        }
    }

    /**
     * Background and network policy, read at the time of each call.
     */
    public final class NetworkPolicyConfig {
        public BackgroundAwakeMode getBackgroundAwakeMode() {
            return backgroundAwakeMode;
        }

        public NetworkSyncMode getNetworkSyncMode() {
            return networkSyncMode;
        }

        @Nullable
        public NetworkSyncInterceptor getNetworkSyncInterceptor() {
            return networkSyncInterceptor;
        }
    }

    public void setContext(@NonNull Context context) {
        this.context = context;
    }

    /**
     * One-way: nothing here clears debug or crash mode once it is set.
     */
    public void setDebugMode() {
        debugMode = true;
    }

    public void setCrashMode() {
        crashMode = true;
    }

    /**
     * A null value removes the parameter.
     */
    public void setDebugParam(@NonNull String key, @Nullable Object value) {
        // Example: setDebugParam(key, 5) followed by setDebugParam(key, null) makes
        // getDebugParam(key) return null, the same as for a key never set.
        if (value == null) {
            debugParams.remove(key);
        } else {
            debugParams.put(key, value);
        }
    }

    public Object getDebugParam(@NonNull String key) {
        return debugParams.get(key);
    }

    public void setLogReceiver(@NonNull LogReceiver receiver) {
        // Goes straight to FileLog's static receiver, so it applies process-wide.
        FileLog.setLogReceiver(receiver);
    }

    public void setUncaughtExceptionListener(@NonNull UncaughtExceptionListener listener) {
        uncaughtExceptionListener = listener;
    }

    public void setNetworkSyncMode(@NonNull NetworkSyncMode mode) {
        networkSyncMode = mode;
    }

    public void setNetworkSyncInterceptor(@Nullable NetworkSyncInterceptor interceptor) {
        networkSyncInterceptor = interceptor;
    }

    public void setBackgroundAwakeMode(@NonNull BackgroundAwakeMode mode) {
        backgroundAwakeMode = mode;
    }

    @Provides
    public Context provideContext() {
        // Null before setContext. ApplicationModule_ProvideContextFactory rejects that null, but
        // callers of this method receive it.
        return context;
    }

    @Provides
    public ApplicationStartConfig provideStartConfig() {
        return startConfig;
    }

    @Provides
    public NetworkPolicyConfig provideNotifyPolicyConfig() {
        return policyConfig;
    }

    @Provides
    public SocketFactoryProvider provideSocketFactoryProvider() {
        // A method reference, so the default factory is fetched from HttpsURLConnection each time
        // the provider is asked, not once here.
        return HttpsURLConnection::getDefaultSSLSocketFactory;
    }

    /**
     * One platform manager per process.
     */
    @Provides
    public PlatformManager providePlatformManager() {
        // Double-checked locking. The volatile field lets the unlocked check see a fully built
        // manager, and the second check under the lock stops two racing threads from both creating
        // one.
        if (platformManager == null) {
            synchronized (this) {
                if (platformManager == null) {
                    platformManager = PlatformManagerProvider.get();
                }
            }
        }
        return platformManager;
    }

    /**
     * Each call builds new resource params; they load their values on first use.
     */
    @Provides
    public NotifyResourceParams provideNotifyResourceParams() {
        return new NotifyResourceParams(context);
    }

    /**
     * Tells the listener, reports the exception to the library as API_INTERNAL_UNHANDLED_EXCEPTION,
     * then hands it to the default handler.
     */
    @Provides
    public Thread.UncaughtExceptionHandler provideThreadUncaughtExceptionHandler() {
        return new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(@NonNull Thread thread, @NonNull Throwable throwable) {
                // Read once into a local, so a concurrent setter cannot swap it between the null
                // check and the call.
                UncaughtExceptionListener listener = uncaughtExceptionListener;
                if (listener != null) {
                    listener.onUncaughtException(thread, throwable);
                }
                // Before setContext nothing is posted to the library, but the listener and the
                // default handler still get the exception.
                if (context != null) {
                    InternalFactory.post(context, MessageBusUtils.createOneArg(
                            BusMessageType.API_INTERNAL_UNHANDLED_EXCEPTION, new Pair<>(thread, throwable)));
                }
                // Whatever default handler is installed still sees the crash after the library
                // has.
                Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
                if (handler != null) {
                    handler.uncaughtException(thread, throwable);
                }
            }
        };
    }

    /**
     * The debug parameters as a key-value storage. Values are kept as set and read back as text;
     * nothing is persisted.
     */
    private final class DebugSettings implements KeyValueStorage {
        @Nullable
        @Override
        public String getValue(@NonNull String key) {
            Object value = debugParams.get(key);
            // Values of any type come back through toString; for example, a long 42 stored by
            // putValue is read as "42".
            return value == null ? null : value.toString();
        }

        @Override
        public KeyValueStorage putValue(@NonNull String key, long value) {
            setDebugParam(key, value);
            return this;
        }

        @Override
        public KeyValueStorage putValue(@NonNull String key, int value) {
            setDebugParam(key, value);
            return this;
        }

        @Override
        public KeyValueStorage putValue(@NonNull String key, @Nullable String value) {
            // A null string removes the key, through setDebugParam's null rule.
            setDebugParam(key, value);
            return this;
        }

        @Override
        public KeyValueStorage removeValue(@NonNull String key) {
            setDebugParam(key, null);
            return this;
        }

        /**
         * Nothing to write, since every change is already in the live map.
         */
        @Override
        public void commit() {
        }

        @Override
        public void commitSync() {
        }
    }
}
