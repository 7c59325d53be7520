/*
 * Dagger factory that produces a NotifyApiSettingsImpl from ten providers stored at creation. Each
 * get builds a new instance and resolves the message bus and API manager right away. The other
 * eight dependencies, including the Android Context, are handed over as DoubleCheck.lazy wrappers
 * that call their provider only on first use. Construction goes through the static create method,
 * since the constructor is private.
 */
package ru.pelraro.lanrabex.api;

import android.content.Context;

import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

import ru.pelraro.lanrabex.requests.NotifyRequestFactory;
import ru.pelraro.notify.core.api.AlarmManager;
import ru.pelraro.notify.core.api.ApiManager;
import ru.pelraro.notify.core.gcm.GcmRegistrar;
import ru.pelraro.notify.core.requests.ActionExecutor;
import ru.pelraro.notify.core.storage.InstanceData;
import ru.pelraro.notify.core.storage.KeyValueStorage;
import ru.pelraro.notify.core.utils.components.MessageBus;

public final class NotifyServiceFactory implements Factory<NotifyApiSettingsImpl> {
    private final Provider<MessageBus> messageBus;

    private final Provider<ApiManager> apiManager;

    private final Provider<EventManager> eventManager;

    private final Provider<InstanceData> instanceData;

    private final Provider<AlarmManager> alarmManager;

    private final Provider<ActionExecutor> actionExecutor;

    private final Provider<NotifyRequestFactory> requestsProvider;

    private final Provider<KeyValueStorage> keyValueStorage;

    private final Provider<Context> context;

    private final Provider<GcmRegistrar> gcmRegistrar;

    /**
     * Only stores the providers and invokes none of them, so building the factory creates no
     * dependencies.
     */
    private NotifyServiceFactory(Provider<MessageBus> messageBusProvider, Provider<ApiManager> apiManagerProvider, Provider<EventManager> eventManagerProvider, Provider<InstanceData> instanceDataProvider, Provider<AlarmManager> alarmManagerProvider, Provider<ActionExecutor> actionExecutorProvider, Provider<NotifyRequestFactory> requestsProvider2, Provider<KeyValueStorage> keyValueStorageProvider, Provider<Context> contextProvider, Provider<GcmRegistrar> gcmRegistrarProvider) {
        this.messageBus = messageBusProvider;
        this.apiManager = apiManagerProvider;
        this.eventManager = eventManagerProvider;
        this.instanceData = instanceDataProvider;
        this.alarmManager = alarmManagerProvider;
        this.actionExecutor = actionExecutorProvider;
        this.requestsProvider = requestsProvider2;
        this.keyValueStorage = keyValueStorageProvider;
        this.context = contextProvider;
        this.gcmRegistrar = gcmRegistrarProvider;
    }

    @Override
    public final NotifyApiSettingsImpl get() {
        // Positional arguments must line up with the NotifyApiSettingsImpl constructor. Because
        // the Context is wrapped lazily as well, the settings object can be created before the
        // Context provider is first queried. Each Lazy caches its value per returned instance, so
        // separate get calls do not share cached lazies unless the underlying providers return
        // shared objects.
        return new NotifyApiSettingsImpl((MessageBus) this.messageBus.get(), (ApiManager) this.apiManager.get(), DoubleCheck.lazy(this.eventManager), DoubleCheck.lazy(this.instanceData), DoubleCheck.lazy(this.alarmManager), DoubleCheck.lazy(this.actionExecutor), DoubleCheck.lazy(this.requestsProvider), DoubleCheck.lazy(this.keyValueStorage), DoubleCheck.lazy(this.context), DoubleCheck.lazy(this.gcmRegistrar));
    }

    /**
     * Parameter order matches the private constructor exactly. Every provider has a distinct type,
     * so a swapped pair would fail to compile.
     */
    public static NotifyServiceFactory create(Provider<MessageBus> messageBusProvider, Provider<ApiManager> apiManagerProvider, Provider<EventManager> eventManagerProvider, Provider<InstanceData> instanceDataProvider, Provider<AlarmManager> alarmManagerProvider, Provider<ActionExecutor> actionExecutorProvider, Provider<NotifyRequestFactory> requestsProvider2, Provider<KeyValueStorage> keyValueStorageProvider, Provider<Context> contextProvider, Provider<GcmRegistrar> gcmRegistrarProvider) {
        return new NotifyServiceFactory(messageBusProvider, apiManagerProvider, eventManagerProvider, instanceDataProvider, alarmManagerProvider, actionExecutorProvider, requestsProvider2, keyValueStorageProvider, contextProvider, gcmRegistrarProvider);
    }
}
