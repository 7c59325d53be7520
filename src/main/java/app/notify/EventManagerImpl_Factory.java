/*
 * Dagger factory that assembles an EventManagerImpl from eleven providers kept in final fields.
 * get() resolves four of them (message bus, API manager, app state tracker, start config) right
 * away and hands the other seven over as DoubleCheck.lazy handles. The alarm, executor, storage,
 * settings, request-factory and lock dependencies are therefore built only when the manager first
 * uses them. EventCountListener reaches keyValueStorage and messageBus through such an instance.
 */
package app.notify;

import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

import ru.pelraro.lanrabex.requests.NotifyRequestFactory;
import ru.pelraro.lanrabex.api.AppStateTracker;
import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.storage.eventsdb.EventStorage;
import ru.pelraro.notify.core.api.AlarmManager;
import ru.pelraro.notify.core.api.ApiManager;
import ru.pelraro.notify.core.api.ApplicationModule;
import ru.pelraro.notify.core.requests.ActionExecutor;
import ru.pelraro.notify.core.storage.KeyValueStorage;
import ru.pelraro.notify.core.storage.LockManager;
import ru.pelraro.notify.core.utils.components.MessageBus;

public final class EventManagerImpl_Factory implements Factory<EventManagerImpl> {
  public final Provider<MessageBus> messageBusProvider;

  public final Provider<ApiManager> apiManagerProvider;

  public final Provider<AppStateTracker> appStateTrackerProvider;

  public final Provider<ApplicationModule.ApplicationStartConfig> appStartConfigProvider;

  public final Provider<AlarmManager> alarmManagerProvider;

  public final Provider<ActionExecutor> actionExecutorProvider;

  public final Provider<KeyValueStorage> keyValueStorageProvider;

  public final Provider<EventStorage> eventStorageProvider;

  public final Provider<NotifyApiSettings> notifyApiSettingsProvider;

  /**
   * Supplies the NotifyRequestFactory that EventManagerImpl receives, lazily wrapped, as its tenth
   * argument.
   */
  public final Provider<NotifyRequestFactory> appSessionProvider;

  public final Provider<LockManager> lockManagerProvider;

  public EventManagerImpl_Factory(
      Provider<MessageBus> messageBusProvider,
      Provider<ApiManager> apiManagerProvider,
      Provider<AppStateTracker> appStateTrackerProvider,
      Provider<ApplicationModule.ApplicationStartConfig> appStartConfigProvider,
      Provider<AlarmManager> alarmManagerProvider,
      Provider<ActionExecutor> actionExecutorProvider,
      Provider<KeyValueStorage> keyValueStorageProvider,
      Provider<EventStorage> eventStorageProvider,
      Provider<NotifyApiSettings> notifyApiSettingsProvider,
      Provider<NotifyRequestFactory> appSessionProvider,
      Provider<LockManager> lockManagerProvider) {
    // The constructor only stores providers and calls none of them, so creating the factory builds
    // no dependency.
    this.messageBusProvider = messageBusProvider;
    this.apiManagerProvider = apiManagerProvider;
    this.appStateTrackerProvider = appStateTrackerProvider;
    this.appStartConfigProvider = appStartConfigProvider;
    this.alarmManagerProvider = alarmManagerProvider;
    this.actionExecutorProvider = actionExecutorProvider;
    this.keyValueStorageProvider = keyValueStorageProvider;
    this.eventStorageProvider = eventStorageProvider;
    this.notifyApiSettingsProvider = notifyApiSettingsProvider;
    this.appSessionProvider = appSessionProvider;
    this.lockManagerProvider = lockManagerProvider;
  }

  /**
   * Each call returns a new EventManagerImpl and calls the four eager providers again. The lazy
   * handles are created fresh per call, so each instance resolves each lazy dependency at most
   * once. For example, the first keyValueStorage.get() inside EventCountListener is what triggers
   * keyValueStorageProvider for that manager. Arguments are positional and must follow the
   * EventManagerImpl constructor order.
   */
  @Override
  public EventManagerImpl get() {
    return new EventManagerImpl(
        messageBusProvider.get(),
        apiManagerProvider.get(),
        appStateTrackerProvider.get(),
        appStartConfigProvider.get(),
        DoubleCheck.lazy(alarmManagerProvider),
        DoubleCheck.lazy(actionExecutorProvider),
        DoubleCheck.lazy(keyValueStorageProvider),
        DoubleCheck.lazy(eventStorageProvider),
        DoubleCheck.lazy(notifyApiSettingsProvider),
        DoubleCheck.lazy(appSessionProvider),
        DoubleCheck.lazy(lockManagerProvider));
  }
}
