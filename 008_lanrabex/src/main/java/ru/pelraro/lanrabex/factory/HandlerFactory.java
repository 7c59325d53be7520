/*
 * Builds a NotificationManager for Dagger from five providers held in fields. create only stores
 * the providers, and nothing is resolved until get is called. Each get call constructs a new
 * NotificationManager. The bus, storage, start config and notification component are fetched at
 * that moment, while the event manager is passed as a Lazy so it is resolved only when the manager
 * first uses it.
 */
package ru.pelraro.lanrabex.factory;

import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

import ru.pelraro.lanrabex.api.EventManager;
import ru.pelraro.lanrabex.api.NotificationComponent;
import ru.pelraro.notify.core.api.ApplicationModule;
import ru.pelraro.notify.core.storage.KeyValueStorage;
import ru.pelraro.notify.core.utils.components.MessageBus;

public final class HandlerFactory implements Factory<NotificationManager> {
    private final Provider<MessageBus> messageBus;
    private final Provider<KeyValueStorage> keyValueStorage;
    private final Provider<ApplicationModule.ApplicationStartConfig> startConfig;
    private final Provider<NotificationComponent> messageProvider;
    private final Provider<EventManager> eventManager;

    private HandlerFactory(Provider<MessageBus> messageBus, Provider<KeyValueStorage> keyValueStorage, Provider<ApplicationModule.ApplicationStartConfig> startConfig, Provider<NotificationComponent> messageProvider, Provider<EventManager> eventManager) {
        this.messageBus = messageBus;
        this.keyValueStorage = keyValueStorage;
        this.startConfig = startConfig;
        this.messageProvider = messageProvider;
        this.eventManager = eventManager;
    }

    public static HandlerFactory create(Provider<MessageBus> messageBus, Provider<KeyValueStorage> keyValueStorage, Provider<ApplicationModule.ApplicationStartConfig> startConfig, Provider<NotificationComponent> messageProvider, Provider<EventManager> eventManager) {
        return new HandlerFactory(messageBus, keyValueStorage, startConfig, messageProvider, eventManager);
    }

    @Override
    public final NotificationManager get() {
        // DoubleCheck.lazy wraps the provider so its first result is cached and returned on later
        // calls; the other four dependencies are fetched eagerly here.
        return new NotificationManager(messageBus.get(), keyValueStorage.get(), startConfig.get(), messageProvider.get(), DoubleCheck.lazy(eventManager));
    }
}
