/*
 * Builds DbEventStorage objects in the Dagger Factory style from six providers. The constructor is
 * private, so create is the only way to obtain a factory. Each call to get constructs a new
 * storage object rather than reusing an earlier one.
 */
package ru.pelraro.lanrabex.storage.eventsdb;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;

import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

import ru.pelraro.lanrabex.api.SettingsPlugin;
import ru.pelraro.notify.core.api.ApplicationModule;
import ru.pelraro.notify.core.utils.components.MessageBus;

public final class EventsStorageFactory implements Factory<DbEventStorage> {
    private final Provider<Context> contextProvider;
    private final Provider<SQLiteOpenHelper> sqliteHelperProvider;
    private final Provider<Thread.UncaughtExceptionHandler> exceptionHandlerProvider;
    private final Provider<ApplicationModule.ApplicationStartConfig> configProvider;
    private final Provider<MessageBus> busProvider;
    private final Provider<SettingsPlugin> apiProvider;

    private EventsStorageFactory(Provider<Context> contextProvider, Provider<SQLiteOpenHelper> sqliteHelperProvider, Provider<Thread.UncaughtExceptionHandler> exceptionHandlerProvider, Provider<ApplicationModule.ApplicationStartConfig> configProvider, Provider<MessageBus> busProvider, Provider<SettingsPlugin> apiProvider) {
        this.contextProvider = contextProvider;
        this.sqliteHelperProvider = sqliteHelperProvider;
        this.exceptionHandlerProvider = exceptionHandlerProvider;
        this.configProvider = configProvider;
        this.busProvider = busProvider;
        this.apiProvider = apiProvider;
    }

    @Override
    public final DbEventStorage get() {
        // Five providers are called once per get; the SettingsPlugin provider is instead wrapped
        // with DoubleCheck.lazy, so the plugin is fetched only when the storage first asks for it,
        // then cached, and is not needed while the storage is being constructed.
        return new DbEventStorage(contextProvider.get(),
                sqliteHelperProvider.get(),
                exceptionHandlerProvider.get(),
                configProvider.get(),
                busProvider.get(),
                DoubleCheck.lazy(apiProvider));
    }

    /**
     * Only stores the providers without calling any of them, so nothing is created until get runs.
     */
    public static EventsStorageFactory create(Provider<Context> contextProvider, Provider<SQLiteOpenHelper> sqliteHelperProvider, Provider<Thread.UncaughtExceptionHandler> exceptionHandlerProvider, Provider<ApplicationModule.ApplicationStartConfig> configProvider, Provider<MessageBus> busProvider, Provider<SettingsPlugin> apiProvider) {
        return new EventsStorageFactory(contextProvider, sqliteHelperProvider, exceptionHandlerProvider, configProvider, busProvider, apiProvider);
    }
}
