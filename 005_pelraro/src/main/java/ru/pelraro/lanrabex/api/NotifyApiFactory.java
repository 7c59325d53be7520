/*
 * Builds a new EventManagerImpl on every get() from eleven providers stored unchanged at creation.
 * get() resolves the bus, ApiManager, app state tracker and start config at once, and wraps the
 * other seven in DoubleCheck.lazy, so each of those is resolved only when the manager first uses
 * it. That deferral matters when some of those providers are DelegateFactory placeholders in a
 * cycle with this factory's own result. Callers that want one shared manager wrap the factory in
 * DoubleCheck.provider.
 */
package ru.pelraro.lanrabex.api;

import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

import ru.pelraro.lanrabex.requests.NotifyRequestFactory;
import ru.pelraro.lanrabex.storage.eventsdb.EventStorage;
import ru.pelraro.notify.core.api.AlarmManager;
import ru.pelraro.notify.core.api.ApiManager;
import ru.pelraro.notify.core.api.ApplicationModule;
import ru.pelraro.notify.core.requests.ActionExecutor;
import ru.pelraro.notify.core.storage.KeyValueStorage;
import ru.pelraro.notify.core.storage.LockManager;
import ru.pelraro.notify.core.utils.components.MessageBus;

public final class NotifyApiFactory implements Factory<EventManagerImpl> {

    private final Provider<MessageBus> busProvider;
    private final Provider<ApiManager> apiManagerProvider;
    private final Provider<AppStateTracker> appStateTrackerProvider;
    private final Provider<ApplicationModule.ApplicationStartConfig> startConfigProvider;
    private final Provider<AlarmManager> alarmManagerProvider;
    private final Provider<ActionExecutor> actionExecutorProvider;
    /**
     * Supplies a KeyValueStorage; in NotifyApiComponentImpl this slot receives the
     * NotifySettingsImpl provider.
     */
    private final Provider<KeyValueStorage> storageProvider;
    private final Provider<EventStorage> eventStorageProvider;
    private final Provider<NotifyApiSettings> apiSettingsProvider;
    private final Provider<NotifyRequestFactory> requestFactoryProvider;
    private final Provider<LockManager> lockManagerProvider;

    /**
     * Private, so instances come only from create().
     */
    private NotifyApiFactory(Provider<MessageBus> busProvider,
                             Provider<ApiManager> apiManagerProvider,
                             Provider<AppStateTracker> appStateTrackerProvider,
                             Provider<ApplicationModule.ApplicationStartConfig> startConfigProvider,
                             Provider<AlarmManager> alarmManagerProvider,
                             Provider<ActionExecutor> actionExecutorProvider,
                             Provider<KeyValueStorage> storageProvider,
                             Provider<EventStorage> eventStorageProvider,
                             Provider<NotifyApiSettings> apiSettingsProvider,
                             Provider<NotifyRequestFactory> requestFactoryProvider,
                             Provider<LockManager> lockManagerProvider) {
        this.busProvider = busProvider;
        this.apiManagerProvider = apiManagerProvider;
        this.appStateTrackerProvider = appStateTrackerProvider;
        this.startConfigProvider = startConfigProvider;
        this.alarmManagerProvider = alarmManagerProvider;
        this.actionExecutorProvider = actionExecutorProvider;
        this.storageProvider = storageProvider;
        this.eventStorageProvider = eventStorageProvider;
        this.apiSettingsProvider = apiSettingsProvider;
        this.requestFactoryProvider = requestFactoryProvider;
        this.lockManagerProvider = lockManagerProvider;
    }

    /**
     * Stores the providers without calling any of them, so it can be handed placeholders whose
     * delegates are set later.
     */
    public static NotifyApiFactory create(Provider<MessageBus> busProvider,
                                          Provider<ApiManager> apiManagerProvider,
                                          Provider<AppStateTracker> appStateTrackerProvider,
                                          Provider<ApplicationModule.ApplicationStartConfig> startConfigProvider,
                                          Provider<AlarmManager> alarmManagerProvider,
                                          Provider<ActionExecutor> actionExecutorProvider,
                                          Provider<KeyValueStorage> storageProvider,
                                          Provider<EventStorage> eventStorageProvider,
                                          Provider<NotifyApiSettings> apiSettingsProvider,
                                          Provider<NotifyRequestFactory> requestFactoryProvider,
                                          Provider<LockManager> lockManagerProvider) {
        return new NotifyApiFactory(busProvider, apiManagerProvider, appStateTrackerProvider,
                startConfigProvider, alarmManagerProvider, actionExecutorProvider, storageProvider,
                eventStorageProvider, apiSettingsProvider, requestFactoryProvider, lockManagerProvider);
    }

    @Override
    public final EventManagerImpl get() {
        // Eager get() calls run in argument order, and an exception from any of them propagates so
        // that no manager is created. Each lazy handle calls its provider once, on first use, and
        // returns that value afterwards.
        return new EventManagerImpl(busProvider.get(), apiManagerProvider.get(),
                appStateTrackerProvider.get(), startConfigProvider.get(), DoubleCheck.lazy(alarmManagerProvider),
                DoubleCheck.lazy(actionExecutorProvider), DoubleCheck.lazy(storageProvider),
                DoubleCheck.lazy(eventStorageProvider), DoubleCheck.lazy(apiSettingsProvider),
                DoubleCheck.lazy(requestFactoryProvider), DoubleCheck.lazy(lockManagerProvider));
    }
}
