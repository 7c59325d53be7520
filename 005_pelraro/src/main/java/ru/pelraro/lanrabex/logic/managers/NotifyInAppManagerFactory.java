/*
 * Builds a new NotifyInAppManager on each get() from eight providers. The message bus, start
 * config, key-value storage and API component are resolved at once. The action executor, request
 * factory, settings and event manager are wrapped with DoubleCheck.lazy, so each is fetched on
 * first use and then reused by that manager. The constructor is private, so instances come only
 * from the static create method, which stores the providers unchanged.
 */
package ru.pelraro.lanrabex.logic.managers;

import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

import ru.pelraro.lanrabex.api.EventManager;
import ru.pelraro.lanrabex.api.NotifyApiComponent;
import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.requests.NotifyRequestFactory;
import ru.pelraro.notify.core.api.ApplicationModule;
import ru.pelraro.notify.core.requests.ActionExecutor;
import ru.pelraro.notify.core.storage.KeyValueStorage;
import ru.pelraro.notify.core.utils.components.MessageBus;

public final class NotifyInAppManagerFactory implements Factory<NotifyInAppManager> {

  private final Provider<MessageBus> busProvider;

  private final Provider<ActionExecutor> actionExecutorProvider;

  /**
   * The field name aside, this provider supplies a NotifyRequestFactory.
   */
  private final Provider<NotifyRequestFactory> requestExecutorProvider;

  private final Provider<NotifyApiSettings> settingsProvider;

  private final Provider<EventManager> eventManagerProvider;

  private final Provider<ApplicationModule.ApplicationStartConfig> configProvider;

  private final Provider<KeyValueStorage> storageProvider;

  private final Provider<NotifyApiComponent> componentProvider;

  private NotifyInAppManagerFactory(
      Provider<MessageBus> busProvider,
      Provider<ActionExecutor> actionExecutorProvider,
      Provider<NotifyRequestFactory> requestExecutorProvider,
      Provider<NotifyApiSettings> settingsProvider,
      Provider<EventManager> eventManagerProvider,
      Provider<ApplicationModule.ApplicationStartConfig> configProvider,
      Provider<KeyValueStorage> storageProvider,
      Provider<NotifyApiComponent> componentProvider) {
    this.busProvider = busProvider;
    this.actionExecutorProvider = actionExecutorProvider;
    this.requestExecutorProvider = requestExecutorProvider;
    this.settingsProvider = settingsProvider;
    this.eventManagerProvider = eventManagerProvider;
    this.configProvider = configProvider;
    this.storageProvider = storageProvider;
    this.componentProvider = componentProvider;
  }

  @Override
  public final NotifyInAppManager get() {
    // The argument order must match the NotifyInAppManager constructor's parameters exactly. Each
    // DoubleCheck.lazy wrapper is new for this manager, so two managers from this factory do not
    // share their lazily fetched instances through these wrappers.
    return new NotifyInAppManager(
        busProvider.get(),
        DoubleCheck.lazy(actionExecutorProvider),
        DoubleCheck.lazy(requestExecutorProvider),
        DoubleCheck.lazy(settingsProvider),
        DoubleCheck.lazy(eventManagerProvider),
        configProvider.get(),
        storageProvider.get(),
        componentProvider.get());
  }

  /**
   * Only stores the providers; nothing is fetched until get() is called.
   */
  public static NotifyInAppManagerFactory create(
      Provider<MessageBus> busProvider,
      Provider<ActionExecutor> actionExecutorProvider,
      Provider<NotifyRequestFactory> requestExecutorProvider,
      Provider<NotifyApiSettings> settingsProvider,
      Provider<EventManager> eventManagerProvider,
      Provider<ApplicationModule.ApplicationStartConfig> configProvider,
      Provider<KeyValueStorage> storageProvider,
      Provider<NotifyApiComponent> componentProvider) {
    return new NotifyInAppManagerFactory(
        busProvider,
        actionExecutorProvider,
        requestExecutorProvider,
        settingsProvider,
        eventManagerProvider,
        configProvider,
        storageProvider,
        componentProvider);
  }
}
