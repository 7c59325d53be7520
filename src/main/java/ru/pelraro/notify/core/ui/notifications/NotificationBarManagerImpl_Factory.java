/*
 * Supplies the four constructor dependencies of NotificationBarManagerImpl from providers.
 * create() keeps the providers; get() pulls a value from each at call time and hands them to
 * newInstance, which only calls the constructor. Nothing is cached here, so whether the manager is
 * reused depends on how this factory is bound.
 */
package ru.pelraro.notify.core.ui.notifications;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import ru.pelraro.notify.core.api.ApiManager;
import ru.pelraro.notify.core.utils.components.MessageBus;

/**
 * Dagger factory for NotificationBarManagerImpl. Each get() builds a new manager.
 */
public final class NotificationBarManagerImpl_Factory implements Factory<NotificationBarManagerImpl> {
  private final Provider<Context> contextProvider;

  private final Provider<MessageBus> busProvider;

  private final Provider<ApiManager> managerProvider;

  private final Provider<NotificationChannelSettings> notificationChannelSettingsProvider;

  public NotificationBarManagerImpl_Factory(Provider<Context> contextProvider,
      Provider<MessageBus> busProvider, Provider<ApiManager> managerProvider,
      Provider<NotificationChannelSettings> notificationChannelSettingsProvider) {
    this.contextProvider = contextProvider;
    this.busProvider = busProvider;
    this.managerProvider = managerProvider;
    this.notificationChannelSettingsProvider = notificationChannelSettingsProvider;
  }

  @Override
  public NotificationBarManagerImpl get() {
    // The providers are read only at this point and in constructor order, so each get() sees
    // whatever they supply at that moment.
    return newInstance(contextProvider.get(), busProvider.get(), managerProvider.get(),
        notificationChannelSettingsProvider.get());
  }

  public static NotificationBarManagerImpl_Factory create(Provider<Context> contextProvider,
      Provider<MessageBus> busProvider, Provider<ApiManager> managerProvider,
      Provider<NotificationChannelSettings> notificationChannelSettingsProvider) {
    return new NotificationBarManagerImpl_Factory(contextProvider, busProvider, managerProvider,
        notificationChannelSettingsProvider);
  }

  /**
   * Static, so the constructor can be reached with ready values and no providers.
   */
  public static NotificationBarManagerImpl newInstance(Context context, MessageBus bus,
      ApiManager manager, NotificationChannelSettings notificationChannelSettings) {
    return new NotificationBarManagerImpl(context, bus, manager, notificationChannelSettings);
  }
}
