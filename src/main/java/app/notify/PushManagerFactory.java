/*
 * Dagger factory that assembles a NotifyApiSettingsImpl from ten providers held in final fields,
 * passing two as resolved objects and eight as DoubleCheck.lazy handles. The lazy set includes the
 * EventManager, instance data, Context and GCM registrar, so those are produced only when the
 * settings object first needs them. EventManagerImpl_Factory likewise receives NotifyApiSettings
 * only through a lazy handle.
 */
package app.notify;

import android.content.Context;

import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

import ru.pelraro.lanrabex.requests.NotifyRequestFactory;
import ru.pelraro.lanrabex.api.EventManager;
import ru.pelraro.lanrabex.api.NotifyApiSettingsImpl;
import ru.pelraro.notify.core.api.AlarmManager;
import ru.pelraro.notify.core.api.ApiManager;
import ru.pelraro.notify.core.gcm.GcmRegistrar;
import ru.pelraro.notify.core.requests.ActionExecutor;
import ru.pelraro.notify.core.storage.InstanceData;
import ru.pelraro.notify.core.storage.KeyValueStorage;
import ru.pelraro.notify.core.utils.components.MessageBus;

/**
 * Every get() builds a new NotifyApiSettingsImpl and keeps no instance.
 */
public final class PushManagerFactory implements Factory<NotifyApiSettingsImpl> {
  public final Provider<MessageBus> messageBusProvider;

  public final Provider<ApiManager> apiManagerProvider;

  public final Provider<EventManager> eventManagerProvider;

  public final Provider<InstanceData> instanceDataProvider;

  public final Provider<AlarmManager> alarmManagerProvider;

  public final Provider<ActionExecutor> actionExecutorProvider;

  /**
   * Supplies the NotifyRequestFactory given to NotifyApiSettingsImpl as its seventh argument.
   */
  public final Provider<NotifyRequestFactory> appSessionProvider;

  public final Provider<KeyValueStorage> keyValueStorageProvider;

  /**
   * The Android Context is also handed over lazily, so it is resolved only when the settings
   * object first asks for it.
   */
  public final Provider<Context> contextProvider;

  public final Provider<GcmRegistrar> gcmRegistrarProvider;

  /**
   * Stores the providers without calling any, so constructing the factory resolves nothing.
   */
  public PushManagerFactory(
      Provider<MessageBus> messageBusProvider,
      Provider<ApiManager> apiManagerProvider,
      Provider<EventManager> eventManagerProvider,
      Provider<InstanceData> instanceDataProvider,
      Provider<AlarmManager> alarmManagerProvider,
      Provider<ActionExecutor> actionExecutorProvider,
      Provider<NotifyRequestFactory> appSessionProvider,
      Provider<KeyValueStorage> keyValueStorageProvider,
      Provider<Context> contextProvider,
      Provider<GcmRegistrar> gcmRegistrarProvider) {
    this.messageBusProvider = messageBusProvider;
    this.apiManagerProvider = apiManagerProvider;
    this.eventManagerProvider = eventManagerProvider;
    this.instanceDataProvider = instanceDataProvider;
    this.alarmManagerProvider = alarmManagerProvider;
    this.actionExecutorProvider = actionExecutorProvider;
    this.appSessionProvider = appSessionProvider;
    this.keyValueStorageProvider = keyValueStorageProvider;
    this.contextProvider = contextProvider;
    this.gcmRegistrarProvider = gcmRegistrarProvider;
  }

  /**
   * Positional arguments must match the NotifyApiSettingsImpl constructor order. Each call invokes
   * messageBusProvider and apiManagerProvider again and creates new lazy handles. Two instances
   * built by two calls therefore resolve their lazy dependencies separately, at most once apiece.
   */
  @Override
  public NotifyApiSettingsImpl get() {
    // Only the message bus and API manager are resolved when the manager is built. The other eight
    // are DoubleCheck.lazy, each resolved at most once per instance on first use. As a result,
    // building one does not itself call the EventManager provider.
    return new NotifyApiSettingsImpl(
        messageBusProvider.get(),
        apiManagerProvider.get(),
        DoubleCheck.lazy(eventManagerProvider),
        DoubleCheck.lazy(instanceDataProvider),
        DoubleCheck.lazy(alarmManagerProvider),
        DoubleCheck.lazy(actionExecutorProvider),
        DoubleCheck.lazy(appSessionProvider),
        DoubleCheck.lazy(keyValueStorageProvider),
        DoubleCheck.lazy(contextProvider),
        DoubleCheck.lazy(gcmRegistrarProvider));
  }
}
