/*
 * Dagger-style factory that builds a new EventStorageImpl on each get(). It passes the context,
 * the open helper, the uncaught-exception handler, the start config and the message bus as they
 * are resolved at call time. Settings are wrapped in DoubleCheck.lazy, so they are not resolved
 * during construction. They are resolved on the first call to the Lazy's get(), and that first
 * result is then cached for that storage instance.
 */
package ru.pelraro.lanrabex.storage.eventsdb;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;

import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.notify.core.api.ApplicationModule;
import ru.pelraro.notify.core.utils.components.MessageBus;

public final class EventStorageFactory implements Factory<EventStorageImpl> {

    private final Provider<Context> contextProvider;
    private final Provider<SQLiteOpenHelper> helperProvider;
    private final Provider<Thread.UncaughtExceptionHandler> uncaughtHandlerProvider;
    private final Provider<ApplicationModule.ApplicationStartConfig> configProvider;
    private final Provider<MessageBus> busProvider;
    private final Provider<NotifyApiSettings> settingsProvider;

    private EventStorageFactory(
            Provider<Context> contextProvider,
            Provider<SQLiteOpenHelper> helperProvider,
            Provider<Thread.UncaughtExceptionHandler> uncaughtHandlerProvider,
            Provider<ApplicationModule.ApplicationStartConfig> configProvider,
            Provider<MessageBus> busProvider,
            Provider<NotifyApiSettings> settingsProvider
    ) {
        this.contextProvider = contextProvider;
        this.helperProvider = helperProvider;
        this.uncaughtHandlerProvider = uncaughtHandlerProvider;
        this.configProvider = configProvider;
        this.busProvider = busProvider;
        this.settingsProvider = settingsProvider;
    }

    /**
     * Only entry point, because the constructor is private. The providers are stored, and nothing
     * is resolved until get().
     */
    public static EventStorageFactory create(
            Provider<Context> contextProvider,
            Provider<SQLiteOpenHelper> helperProvider,
            Provider<Thread.UncaughtExceptionHandler> uncaughtHandlerProvider,
            Provider<ApplicationModule.ApplicationStartConfig> configProvider,
            Provider<MessageBus> busProvider,
            Provider<NotifyApiSettings> settingsProvider
    ) {
        return new EventStorageFactory(
                contextProvider,
                helperProvider,
                uncaughtHandlerProvider,
                configProvider,
                busProvider,
                settingsProvider
        );
    }

    /**
     * Five providers are asked for values here, in argument order. Settings are resolved later,
     * through the Lazy.
     */
    @Override
    public EventStorageImpl get() {
        return new EventStorageImpl(
                contextProvider.get(),
                helperProvider.get(),
                uncaughtHandlerProvider.get(),
                configProvider.get(),
                busProvider.get(),
                DoubleCheck.lazy(settingsProvider)
        );
    }
}
