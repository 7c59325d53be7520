/*
 * Builds NotifyPushManager instances for Dagger; unlike the in-app and banner factories, it takes
 * no action executor, request factory or API settings. Each get() resolves the message bus,
 * key-value storage, start config and notification component eagerly. Only the event manager is
 * handed over as a lazy handle.
 */
package app.notify.factory;

import app.notify.NotificationComponent;

import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

import ru.pelraro.lanrabex.api.EventManager;
import ru.pelraro.lanrabex.logic.managers.NotifyPushManager;
import ru.pelraro.notify.core.api.ApplicationModule;
import ru.pelraro.notify.core.storage.KeyValueStorage;
import ru.pelraro.notify.core.utils.components.MessageBus;

public final class NotifyPushManagerFactory implements Factory<NotifyPushManager> {
  public final Provider<MessageBus> messageBusProvider;

  public final Provider<KeyValueStorage> keyValueStorageProvider;

  public final Provider<ApplicationModule.ApplicationStartConfig> startConfigProvider;

  public final Provider<NotificationComponent> appContextProvider;

  public final Provider<EventManager> eventManagerProvider;

  public NotifyPushManagerFactory(Provider<MessageBus> messageBusProvider,
            Provider<KeyValueStorage> keyValueStorageProvider,
            Provider<ApplicationModule.ApplicationStartConfig> startConfigProvider,
            Provider<NotificationComponent> appContextProvider,
            Provider<EventManager> eventManagerProvider) {  
    this.messageBusProvider = messageBusProvider;
    this.keyValueStorageProvider = keyValueStorageProvider;
    this.startConfigProvider = startConfigProvider;
    this.appContextProvider = appContextProvider;
    this.eventManagerProvider = eventManagerProvider;
  }

  @SuppressWarnings("ConstantConditions")
  @Override
  public NotifyPushManager get() {
    // Only the event manager is deferred: DoubleCheck.lazy calls its provider on the handle's
    // first get() and returns the same object afterwards. The other four dependencies are created
    // before the manager's constructor runs.
    return new NotifyPushManager(messageBusProvider.get(), keyValueStorageProvider.get(), startConfigProvider.get(), appContextProvider.get(), DoubleCheck.lazy(eventManagerProvider));
  }
}
