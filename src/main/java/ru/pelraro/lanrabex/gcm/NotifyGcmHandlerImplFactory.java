/*
 * Builds NotifyGcmHandlerImpl objects from seven dependency providers that are stored when the
 * factory is made and read only inside get(). In get(), the message bus, resource params and event
 * manager are obtained at once, while instance data, API settings, the action executor and the
 * request factory reach the handler as lazies. The constructor and create() are two equal ways to
 * make the factory, and either one must run before get().
 */
package ru.pelraro.lanrabex.gcm;

import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

import ru.pelraro.lanrabex.api.EventManager;
import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.api.NotifyResourceParams;
import ru.pelraro.lanrabex.requests.NotifyRequestFactory;
import ru.pelraro.notify.core.requests.ActionExecutor;
import ru.pelraro.notify.core.storage.InstanceData;
import ru.pelraro.notify.core.utils.components.MessageBus;

public final class NotifyGcmHandlerImplFactory implements Factory<NotifyGcmHandlerImpl> {
  /**
   * All seven provider fields are final and set once in the constructor, and none is checked for
   * null there.
   */
  private final Provider<MessageBus> messageBusProvider;

  private final Provider<NotifyResourceParams> resourceParamsProvider;

  private final Provider<EventManager> eventManagerProvider;

  private final Provider<InstanceData> instanceDataProvider;

  private final Provider<NotifyApiSettings> apiSettingsProvider;

  /**
   * This provider and the instance-data, settings and request-factory providers are read only
   * through a lazy, so their get() may never run if the handler never uses them.
   */
  private final Provider<ActionExecutor> actionExecutorProvider;

  private final Provider<NotifyRequestFactory> requestFactoryProvider;

  public NotifyGcmHandlerImplFactory(Provider<MessageBus> messageBusProvider,
      Provider<NotifyResourceParams> resourceParamsProvider,
      Provider<EventManager> eventManagerProvider,
      Provider<InstanceData> instanceDataProvider,
      Provider<NotifyApiSettings> apiSettingsProvider,
      Provider<ActionExecutor> actionExecutorProvider,
      Provider<NotifyRequestFactory> requestFactoryProvider) {
    // The fields are assigned in parameter order, which is also the order in which get() passes
    // their values to the handler constructor.
    this.messageBusProvider = messageBusProvider;
    this.resourceParamsProvider = resourceParamsProvider;
    this.eventManagerProvider = eventManagerProvider;
    this.instanceDataProvider = instanceDataProvider;
    this.apiSettingsProvider = apiSettingsProvider;
    this.actionExecutorProvider = actionExecutorProvider;
    this.requestFactoryProvider = requestFactoryProvider;
  }

  /**
   * Every call builds a new handler, because this factory applies no scoping.
   */
  @Override
  public NotifyGcmHandlerImpl get() {
    // The first three dependencies are resolved now. The other four are wrapped in
    // DoubleCheck.lazy, so each is fetched on first use and then cached for that handler only.
    return new NotifyGcmHandlerImpl(
        messageBusProvider.get(), 
        resourceParamsProvider.get(), 
        eventManagerProvider.get(), 
        DoubleCheck.lazy(instanceDataProvider),
        DoubleCheck.lazy(apiSettingsProvider),
        DoubleCheck.lazy(actionExecutorProvider),
        DoubleCheck.lazy(requestFactoryProvider));
  }

  /**
   * Holds the providers without calling them, so no dependency is created until get() runs.
   */
  public static NotifyGcmHandlerImplFactory create(
      Provider<MessageBus> messageBusProvider,
      Provider<NotifyResourceParams> resourceParamsProvider,
      Provider<EventManager> eventManagerProvider,
      Provider<InstanceData> instanceDataProvider,
      Provider<NotifyApiSettings> apiSettingsProvider,
      Provider<ActionExecutor> actionExecutorProvider,
      Provider<NotifyRequestFactory> requestFactoryProvider) {
    // Each call returns a separate factory over the same providers; since every Provider type
    // argument here differs, passing two arguments in the wrong order would fail to compile.
    return new NotifyGcmHandlerImplFactory(messageBusProvider, resourceParamsProvider, eventManagerProvider, instanceDataProvider, apiSettingsProvider, actionExecutorProvider, requestFactoryProvider);
  }
}
