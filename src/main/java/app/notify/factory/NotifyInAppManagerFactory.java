/*
 * Builds NotifyInAppManager instances for Dagger in the same way as the banner factory, plus one
 * extra dependency, the app state tracker. Each get() resolves the message bus, start config,
 * key-value storage and notification component at once. It passes five lazy handles that resolve
 * on first use: action executor, request factory, API settings, event manager and app state
 * tracker. No instance is cached, so each call creates a new manager.
 */
package app.notify.factory;

import app.notify.NotificationComponent;
import ru.pelraro.lanrabex.requests.NotifyRequestFactory;

import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

import ru.pelraro.lanrabex.api.AppStateTracker;
import ru.pelraro.lanrabex.api.EventManager;
import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.logic.managers.NotifyInAppManager;
import ru.pelraro.notify.core.api.ApplicationModule;
import ru.pelraro.notify.core.requests.ActionExecutor;
import ru.pelraro.notify.core.storage.KeyValueStorage;
import ru.pelraro.notify.core.utils.components.MessageBus;

public final class NotifyInAppManagerFactory implements Factory<NotifyInAppManager> {
  public final Provider<MessageBus> messageBusProvider;

  public final Provider<NotifyApiSettings> apiSettingsProvider;

  public final Provider<EventManager> eventManagerProvider;

  public final Provider<ActionExecutor> actionExecutorProvider;

  public final Provider<NotifyRequestFactory> dependencyProvider;

  public final Provider<ApplicationModule.ApplicationStartConfig> startConfigProvider;

  public final Provider<KeyValueStorage> keyValueStorageProvider;

  public final Provider<NotificationComponent> appContextProvider;

  public final Provider<AppStateTracker> appStateTrackerProvider;

  /**
   * The app state tracker provider sits between the event manager and start config providers in
   * this parameter list. Wiring code must follow this order, not the field order.
   */
  public NotifyInAppManagerFactory(Provider<MessageBus> messageBusProvider,
            Provider<ActionExecutor> actionExecutorProvider, Provider<NotifyRequestFactory> dependencyProvider,
            Provider<NotifyApiSettings> apiSettingsProvider, Provider<EventManager> eventManagerProvider,
            Provider<AppStateTracker> appStateTrackerProvider,
            Provider<ApplicationModule.ApplicationStartConfig> startConfigProvider,
            Provider<KeyValueStorage> keyValueStorageProvider,
            Provider<NotificationComponent> appContextProvider) {  
    this.messageBusProvider = messageBusProvider;
    this.actionExecutorProvider = actionExecutorProvider;
    this.dependencyProvider = dependencyProvider;
    this.apiSettingsProvider = apiSettingsProvider;
    this.eventManagerProvider = eventManagerProvider;
    this.appStateTrackerProvider = appStateTrackerProvider;
    this.startConfigProvider = startConfigProvider;
    this.keyValueStorageProvider = keyValueStorageProvider;
    this.appContextProvider = appContextProvider;
  }

  @SuppressWarnings("ConstantConditions")
  @Override
  public NotifyInAppManager get() {
    // The nine constructor arguments are positional, so their order here must match
    // NotifyInAppManager's constructor. Each lazy handle calls its provider once, on its first
    // get(), and returns that same object afterwards.
    return new NotifyInAppManager(messageBusProvider.get(), DoubleCheck.lazy(actionExecutorProvider), DoubleCheck.lazy(dependencyProvider),  DoubleCheck.lazy(apiSettingsProvider), DoubleCheck.lazy(eventManagerProvider), DoubleCheck.lazy(appStateTrackerProvider), startConfigProvider.get(), keyValueStorageProvider.get(), appContextProvider.get());
  }
}
