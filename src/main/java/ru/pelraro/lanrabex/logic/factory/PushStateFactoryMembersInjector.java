/*
 * Stores one Provider for each of PushStateFactory's eleven injectable fields and writes them into
 * a factory instance in injectMembers. Six fields, messageBus, apiSettings, eventManager,
 * notificationBarManager, alarmManager and networkManager, get Lazy wrappers. Five get objects
 * resolved on the spot. If one of those five providers throws, injectMembers stops there: fields
 * assigned earlier keep their new values and later ones keep their previous values. The static
 * setters write one field each and bypass the providers entirely.
 */
package ru.pelraro.lanrabex.logic.factory;

import android.content.Context;

import dagger.Lazy;
import dagger.MembersInjector;
import dagger.internal.DoubleCheck;

import javax.inject.Provider;

import ru.pelraro.lanrabex.api.AppStateTracker;
import ru.pelraro.lanrabex.api.EventManager;
import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.requests.NotifyRequestFactory;
import ru.pelraro.lanrabex.storage.download.NotifyDownloadManager;
import ru.pelraro.notify.core.api.AlarmManager;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.requests.ActionExecutor;
import ru.pelraro.notify.core.ui.notifications.NotificationBarManager;
import ru.pelraro.notify.core.utils.components.MessageBus;

/**
 * Plain fields are resolved immediately with get() and Lazy fields are wrapped with
 * DoubleCheck.lazy, following each field's declared type.
 */
public final class PushStateFactoryMembersInjector implements MembersInjector<PushStateFactory> {
  private Provider<MessageBus> messageBusProvider;

  private Provider<NotifyApiSettings> apiSettingsProvider;

  private Provider<EventManager> eventManagerProvider;

  private Provider<NotificationBarManager> notificationBarManagerProvider;

  private Provider<NotifyDownloadManager> downloadManagerProvider;

  private Provider<AlarmManager> alarmManagerProvider;

  private Provider<AppStateTracker> appStateTrackerProvider;

  private Provider<Context> contextProvider;

  private Provider<ActionExecutor> actionExecutorProvider;

  /**
   * Feeds the requestFactory field; its setter is named setRequestHandler.
   */
  private Provider<NotifyRequestFactory> requestProvider;

  private Provider<NetworkManager> networkManagerProvider;

  /**
   * Only stores the providers; none is called until injectMembers runs or a Lazy's get() is first
   * used.
   */
  public PushStateFactoryMembersInjector(Provider<MessageBus> messageBusProvider,
      Provider<NotifyApiSettings> apiSettingsProvider,
      Provider<EventManager> eventManagerProvider,
      Provider<NotificationBarManager> notificationBarManagerProvider,
      Provider<NotifyDownloadManager> downloadManagerProvider,
      Provider<AlarmManager> alarmManagerProvider,
      Provider<AppStateTracker> appStateTrackerProvider,
      Provider<Context> contextProvider,
      Provider<ActionExecutor> actionExecutorProvider,
      Provider<NotifyRequestFactory> requestProvider,
      Provider<NetworkManager> networkManagerProvider) {
    this.messageBusProvider = messageBusProvider;
    this.apiSettingsProvider = apiSettingsProvider;
    this.eventManagerProvider = eventManagerProvider;
    this.notificationBarManagerProvider = notificationBarManagerProvider;
    this.downloadManagerProvider = downloadManagerProvider;
    this.alarmManagerProvider = alarmManagerProvider;
    this.appStateTrackerProvider = appStateTrackerProvider;
    this.contextProvider = contextProvider;
    this.actionExecutorProvider = actionExecutorProvider;
    this.requestProvider = requestProvider;
    this.networkManagerProvider = networkManagerProvider;
  }

  @Override
  public void injectMembers(PushStateFactory instance) {
    // DoubleCheck.lazy resolves on the first get() and returns that instance afterwards, so states
    // built for different switches share it.
    instance.messageBus = DoubleCheck.lazy(messageBusProvider);
    instance.apiSettings = DoubleCheck.lazy(apiSettingsProvider);
    instance.eventManager = DoubleCheck.lazy(eventManagerProvider);
    instance.notificationBarManager = DoubleCheck.lazy(notificationBarManagerProvider);
    // NotifyDownloadManager, AppStateTracker, Context, ActionExecutor and NotifyRequestFactory are
    // resolved here, inside the factory's constructor.
    instance.downloadManager = downloadManagerProvider.get();
    // Only WaitingForContentState receives alarmManager, so its provider runs only if that state
    // calls get().
    instance.alarmManager = DoubleCheck.lazy(alarmManagerProvider);
    // AppStateTracker is eager here but Lazy in InAppStateFactory. Changing the field type means
    // changing this line to match.
    instance.appStateTracker = appStateTrackerProvider.get();
    // Context, ActionExecutor and NotifyRequestFactory are resolved even if no PRE_SHOW, NOTIFIED
    // or LANDED state is ever created.
    instance.context = contextProvider.get();
    instance.actionExecutor = actionExecutorProvider.get();
    instance.requestFactory = requestProvider.get();
    // networkManager reaches all six push states, so after its first get() one instance serves
    // them all.
    instance.networkManager = DoubleCheck.lazy(networkManagerProvider);
  }

  /**
   * Each static setter assigns one field and takes the same type as the declaration.
   */
  public static void setMessageBus(PushStateFactory instance, Lazy<MessageBus> messageBus) {
    instance.messageBus = messageBus;
  }

  public static void setApiSettings(PushStateFactory instance, Lazy<NotifyApiSettings> apiSettings) {
    instance.apiSettings = apiSettings;
  }

  public static void setEventManager(PushStateFactory instance, Lazy<EventManager> eventManager) {
    instance.eventManager = eventManager;
  }

  public static void setNotificationBarManager(PushStateFactory instance, Lazy<NotificationBarManager> notificationBarManager) {
    instance.notificationBarManager = notificationBarManager;
  }

  public static void setDownloadManager(PushStateFactory instance, NotifyDownloadManager downloadManager) {
    instance.downloadManager = downloadManager;
  }

  public static void setAlarmManager(PushStateFactory instance, Lazy<AlarmManager> alarmManager) {
    instance.alarmManager = alarmManager;
  }

  /**
   * Takes a resolved AppStateTracker; making the field Lazy would require this signature to change
   * as well.
   */
  public static void setAppStateTracker(PushStateFactory instance, AppStateTracker appStateTracker) {
    instance.appStateTracker = appStateTracker;
  }

  public static void setContext(PushStateFactory instance, Context context) {
    instance.context = context;
  }

  public static void setActionExecutor(PushStateFactory instance, ActionExecutor actionExecutor) {
    instance.actionExecutor = actionExecutor;
  }

  /**
   * Assigns requestFactory despite the setter's name.
   */
  public static void setRequestHandler(PushStateFactory instance, NotifyRequestFactory requestHandler) {
    instance.requestFactory = requestHandler;
  }

  public static void setNetworkManager(PushStateFactory instance, Lazy<NetworkManager> networkManager) {
    instance.networkManager = networkManager;
  }
}
