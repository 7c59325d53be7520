/*
 * Builds a NotifyInAppManager for Dagger from eight stored providers, following the same pattern
 * as the notification manager factory. The static create method is the entry point and only
 * records the providers. Each get call makes a fresh manager. The bus, start config, storage and
 * notification component are fetched right away. The action executor, request factory, settings
 * plugin and event manager are handed over as Lazy wrappers, so none of those four is built until
 * the manager first asks for it.
 */
package ru.pelraro.lanrabex.factory;

import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

import ru.pelraro.lanrabex.api.EventManager;
import ru.pelraro.lanrabex.api.NotificationComponent;
import ru.pelraro.lanrabex.api.SettingsPlugin;
import ru.pelraro.lanrabex.instance.RequestFactory;
import ru.pelraro.notify.core.api.ApplicationModule;
import ru.pelraro.notify.core.requests.ActionExecutor;
import ru.pelraro.notify.core.storage.KeyValueStorage;
import ru.pelraro.notify.core.utils.components.MessageBus;

public final class ManagerFactory implements Factory<NotifyInAppManager> {
    private final Provider<MessageBus> messageBus;

    private final Provider<ActionExecutor> actionExecutor;

    private final Provider<RequestFactory> sourceProvider;

    private final Provider<SettingsPlugin> listenerProvider;

    private final Provider<EventManager> eventManager;

    private final Provider<ApplicationModule.ApplicationStartConfig> startConfig;

    private final Provider<KeyValueStorage> keyValueStorage;

    private final Provider<NotificationComponent> messageProvider;

    private ManagerFactory(Provider<MessageBus> messageBus, Provider<ActionExecutor> actionExecutor, Provider<RequestFactory> requestSource, Provider<SettingsPlugin> listener, Provider<EventManager> eventManager, Provider<ApplicationModule.ApplicationStartConfig> startConfig, Provider<KeyValueStorage> keyValueStorage, Provider<NotificationComponent> messageProvider) {
        this.messageBus = messageBus;
        this.actionExecutor = actionExecutor;
        // The requestSource parameter is stored as sourceProvider and listener as
        // listenerProvider, so field and parameter names differ here.
        this.sourceProvider = requestSource;
        this.listenerProvider = listener;
        this.eventManager = eventManager;
        this.startConfig = startConfig;
        this.keyValueStorage = keyValueStorage;
        this.messageProvider = messageProvider;
    }

    public static ManagerFactory create(Provider<MessageBus> messageBus, Provider<ActionExecutor> actionExecutor, Provider<RequestFactory> requestSource, Provider<SettingsPlugin> listener, Provider<EventManager> eventManager, Provider<ApplicationModule.ApplicationStartConfig> startConfig, Provider<KeyValueStorage> keyValueStorage, Provider<NotificationComponent> messageProvider) {
        return new ManagerFactory(messageBus, actionExecutor, requestSource, listener, eventManager, startConfig, keyValueStorage, messageProvider);
    }

    @Override
    public final NotifyInAppManager get() {
        // Each Lazy caches the first value from its provider, but every get call makes a new set
        // of Lazy wrappers, so two managers never share those cached values.
        return new NotifyInAppManager(messageBus.get(), DoubleCheck.lazy(actionExecutor), DoubleCheck.lazy(sourceProvider), DoubleCheck.lazy(listenerProvider), DoubleCheck.lazy(eventManager), startConfig.get(), keyValueStorage.get(), messageProvider.get());
    }
}
