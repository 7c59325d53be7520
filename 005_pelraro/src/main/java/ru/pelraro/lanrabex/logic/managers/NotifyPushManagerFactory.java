/*
 * Builds NotifyPushManager instances for Dagger from five injected providers. Each get() resolves
 * the message bus, storage, start config and API component right away. The EventManager provider
 * is only wrapped in a DoubleCheck lazy, so that dependency is resolved the first time the manager
 * asks for it rather than at construction. Instances of the factory come from the static create
 * method.
 */
package ru.pelraro.lanrabex.logic.managers;

import dagger.Lazy;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

import ru.pelraro.lanrabex.api.EventManager;
import ru.pelraro.lanrabex.api.NotifyApiComponent;
import ru.pelraro.notify.core.api.ApplicationModule;
import ru.pelraro.notify.core.storage.KeyValueStorage;
import ru.pelraro.notify.core.utils.components.MessageBus;

public final class NotifyPushManagerFactory implements Factory<NotifyPushManager> {
  /**
   * Each field holds a provider, not a value, so nothing is resolved until get() runs, and every
   * get() call asks the providers again.
   */
  private final Provider<MessageBus> messageBus;
  private final Provider<KeyValueStorage> storage;
  private final Provider<ApplicationModule.ApplicationStartConfig> appStartConfig;
  private final Provider<NotifyApiComponent> notifyApiProvider;
  private final Provider<EventManager> eventManager;

  private NotifyPushManagerFactory(Provider<MessageBus> messageBus,
      Provider<KeyValueStorage> storage,
      Provider<ApplicationModule.ApplicationStartConfig> appStartConfig,
      Provider<NotifyApiComponent> notifyApiProvider,
      Provider<EventManager> eventManager) {
    this.messageBus = messageBus;
    this.storage = storage;
    this.appStartConfig = appStartConfig;
    this.notifyApiProvider = notifyApiProvider;
    this.eventManager = eventManager;
  }

  @Override
  public NotifyPushManager get() {
    ru.pelraro.notify.core.utils.components.MessageBus messageBus = this.messageBus.get();
    ru.pelraro.notify.core.storage.KeyValueStorage storage = this.storage.get();
    ApplicationModule.ApplicationStartConfig appStartConfig = this.appStartConfig.get();
    ru.pelraro.lanrabex.api.NotifyApiComponent notifyApiProvider = this.notifyApiProvider.get();
    // DoubleCheck.lazy memoizes the first result in a thread-safe way. Each get() makes a new
    // Lazy, so caching is per manager. Whether managers share one EventManager depends on the
    // provider's own scoping.
    Lazy<EventManager> eventManager = DoubleCheck.lazy(this.eventManager);
    return new NotifyPushManager(messageBus, storage, appStartConfig, notifyApiProvider, eventManager);
  }

  /**
   * The constructor is private, so this is the only way to obtain the factory. It stores the
   * providers without calling them.
   */
  public static NotifyPushManagerFactory create(Provider<MessageBus> messageBus,
      Provider<KeyValueStorage> storage,
      Provider<ApplicationModule.ApplicationStartConfig> appStartConfig,
      Provider<NotifyApiComponent> notifyApiProvider,
      Provider<EventManager> eventManager) {
    return new NotifyPushManagerFactory(messageBus, storage, appStartConfig, notifyApiProvider, eventManager);
  }
}
