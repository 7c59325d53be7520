/*
 * Creates EventManagerImpl objects for the notification component from eleven providers. Each
 * get() constructs a new instance; the component turns this into one shared event manager by
 * wrapping the factory in DoubleCheck.provider. The message bus, API manager, session provider and
 * start config are resolved during construction. The other seven are passed as DoubleCheck.lazy
 * wrappers, so they are first created when the event manager asks for them.
 */
package ru.pelraro.lanrabex.api;

import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

import ru.pelraro.lanrabex.instance.RequestFactory;
import ru.pelraro.lanrabex.storage.eventsdb.EventsStorage;
import ru.pelraro.notify.core.api.AlarmManager;
import ru.pelraro.notify.core.api.ApiManager;
import ru.pelraro.notify.core.api.ApplicationModule;
import ru.pelraro.notify.core.requests.ActionExecutor;
import ru.pelraro.notify.core.storage.KeyValueStorage;
import ru.pelraro.notify.core.storage.LockManager;
import ru.pelraro.notify.core.utils.components.MessageBus;

public final class NotificationControllerFactory
  implements Factory<EventManagerImpl>
{
  private final Provider<ActionExecutor> actionExecutorProvider;
  private final Provider<ApiManager> apiManagerProvider;
  private final Provider<AlarmManager> alarmManagerProvider;
  private final Provider<SettingsPlugin> controllerProvider;
  private final Provider<EventsStorage> eventsProvider;
  private final Provider<KeyValueStorage> keyValueStorageProvider;
  private final Provider<LockManager> lockManagerProvider;
  private final Provider<MessageBus> messageBusProvider;
  private final Provider<RequestFactory> notifyListenerProvider;
  private final Provider<AppSessionProvider> notificationListenerProvider;
  private final Provider<ApplicationModule.ApplicationStartConfig> startConfigProvider;
  
  /**
   * Argument order is bus, API manager, session provider, start config, alarm manager, action
   * executor, key-value storage, events storage, settings plugin, request factory, lock manager.
   * The component's create call must follow this order, since several of its arguments are passed
   * through raw Provider casts that do not check type parameters.
   */
  private NotificationControllerFactory(Provider<MessageBus> paramProvider1, Provider<ApiManager> paramProvider2, Provider<AppSessionProvider> paramProvider3, Provider<ApplicationModule.ApplicationStartConfig> paramProvider, Provider<AlarmManager> paramProvider4, Provider<ActionExecutor> paramProvider5, Provider<KeyValueStorage> paramProvider6, Provider<EventsStorage> paramProvider7, Provider<SettingsPlugin> paramProvider8, Provider<RequestFactory> paramProvider9, Provider<LockManager> paramProvider10)
  {
    messageBusProvider = paramProvider1;
    apiManagerProvider = paramProvider2;
    notificationListenerProvider = paramProvider3;
    startConfigProvider = paramProvider;
    alarmManagerProvider = paramProvider4;
    actionExecutorProvider = paramProvider5;
    keyValueStorageProvider = paramProvider6;
    eventsProvider = paramProvider7;
    controllerProvider = paramProvider8;
    notifyListenerProvider = paramProvider9;
    lockManagerProvider = paramProvider10;
  }
  
  /**
   * Static entry used by the component; it forwards its arguments in the same order.
   */
  public static NotificationControllerFactory create(Provider<MessageBus> paramProvider1, Provider<ApiManager> paramProvider2, Provider<AppSessionProvider> paramProvider3, Provider<ApplicationModule.ApplicationStartConfig> paramProvider, Provider<AlarmManager> paramProvider4, Provider<ActionExecutor> paramProvider5, Provider<KeyValueStorage> paramProvider6, Provider<EventsStorage> paramProvider7, Provider<SettingsPlugin> paramProvider8, Provider<RequestFactory> paramProvider9, Provider<LockManager> paramProvider10)
  {
    return new NotificationControllerFactory(paramProvider1, paramProvider2, paramProvider3, paramProvider, paramProvider4, paramProvider5, paramProvider6, paramProvider7, paramProvider8, paramProvider9, paramProvider10);
  }
  
  @Override
  public final EventManagerImpl get()
  {
    // Each call makes new Lazy wrappers, so two EventManagerImpl objects would not share them,
    // though the providers behind them may be singletons. Because the session provider is resolved
    // here, in the component its delegate must already point at the app state tracker.
    return new EventManagerImpl((MessageBus)messageBusProvider.get(), (ApiManager)apiManagerProvider.get(), (AppSessionProvider)notificationListenerProvider.get(), (ApplicationModule.ApplicationStartConfig)startConfigProvider.get(), DoubleCheck.lazy(alarmManagerProvider), DoubleCheck.lazy(actionExecutorProvider), DoubleCheck.lazy(keyValueStorageProvider), DoubleCheck.lazy(eventsProvider), DoubleCheck.lazy(controllerProvider), DoubleCheck.lazy(notifyListenerProvider), DoubleCheck.lazy(lockManagerProvider));
  }
}
