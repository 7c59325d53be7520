/*
 * Builds NotifyBannerManager instances for Dagger: the constructor stores eight providers, and
 * each get() call creates a new manager. The message bus, start config, key-value storage and
 * notification component are resolved immediately. The action executor, request factory, API
 * settings and event manager are passed as lazy handles instead. Nothing is cached in this
 * factory, so whether managers are shared depends on whoever holds it.
 */
package app.notify.factory;

import app.notify.NotificationComponent;
import ru.pelraro.lanrabex.requests.NotifyRequestFactory;

import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

import ru.pelraro.lanrabex.api.EventManager;
import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.logic.managers.NotifyBannerManager;
import ru.pelraro.notify.core.api.ApplicationModule;
import ru.pelraro.notify.core.requests.ActionExecutor;
import ru.pelraro.notify.core.storage.KeyValueStorage;
import ru.pelraro.notify.core.utils.components.MessageBus;

public final class NotifyBannerManagerFactory implements Factory<NotifyBannerManager> {
  public final Provider<MessageBus> messageBusProvider;

  public final Provider<NotifyApiSettings> apiSettingsProvider;

  public final Provider<EventManager> eventManagerProvider;

  public final Provider<ActionExecutor> actionExecutorProvider;

  public final Provider<NotifyRequestFactory> dependencyProvider;

  public final Provider<ApplicationModule.ApplicationStartConfig> startConfigProvider;

  public final Provider<KeyValueStorage> keyValueStorageProvider;

  public final Provider<NotificationComponent> appContextProvider;

  /**
   * Callers must pass providers in this parameter order: bus, executor, request factory, settings,
   * event manager, start config, storage, component. This order differs from the order in which
   * the fields are declared.
   */
  public NotifyBannerManagerFactory(Provider<MessageBus> messageBusProvider,
            Provider<ActionExecutor> actionExecutorProvider, Provider<NotifyRequestFactory> dependencyProvider,
            Provider<NotifyApiSettings> apiSettingsProvider, Provider<EventManager> eventManagerProvider,
            Provider<ApplicationModule.ApplicationStartConfig> startConfigProvider,
            Provider<KeyValueStorage> keyValueStorageProvider,
            Provider<NotificationComponent> appContextProvider) {  
    this.messageBusProvider = messageBusProvider;
    this.actionExecutorProvider = actionExecutorProvider;
    this.dependencyProvider = dependencyProvider;
    this.apiSettingsProvider = apiSettingsProvider;
    this.eventManagerProvider = eventManagerProvider;
    this.startConfigProvider = startConfigProvider;
    this.keyValueStorageProvider = keyValueStorageProvider;
    this.appContextProvider = appContextProvider;
  }

  @SuppressWarnings("ConstantConditions")
  @Override
  public NotifyBannerManager get() {
    // DoubleCheck.lazy defers each wrapped provider's get() until the manager first asks for that
    // dependency, then reuses the same value. So the executor, request factory, settings and event
    // manager are not built while the manager is being constructed.
    return new NotifyBannerManager(messageBusProvider.get(), DoubleCheck.lazy(actionExecutorProvider), DoubleCheck.lazy(dependencyProvider),  DoubleCheck.lazy(apiSettingsProvider), DoubleCheck.lazy(eventManagerProvider), startConfigProvider.get(), keyValueStorageProvider.get(), appContextProvider.get());
  }
}
