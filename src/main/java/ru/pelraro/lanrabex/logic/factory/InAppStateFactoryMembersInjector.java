/*
 * Keeps one Provider per injectable field of InAppStateFactory and copies them into a factory
 * instance's public fields, which createState later passes to the states it builds. Five fields,
 * apiManager, downloadManager, context, actionExecutor and requestFactory, receive objects
 * resolved with get() during injectMembers. The other five receive DoubleCheck.lazy wrappers.
 * Because of that split, an exception from one of the five eager providers is thrown out of
 * injectMembers. Fields assigned before it keep their new values, and the rest keep their previous
 * ones. The static setters write a single field each and never touch the providers.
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
import ru.pelraro.notify.core.api.ApiManager;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.requests.ActionExecutor;
import ru.pelraro.notify.core.utils.components.MessageBus;

/**
 * Fills the fields of InAppStateFactory. Whether a field gets get() or DoubleCheck.lazy must
 * follow its declared type: plain fields are resolved now, Lazy ones on first use.
 */
public final class InAppStateFactoryMembersInjector implements MembersInjector<InAppStateFactory> {
  private Provider<MessageBus> messageBusProvider;

  private Provider<ApiManager> apiManagerProvider;

  private Provider<EventManager> eventManagerProvider;

  private Provider<AppStateTracker> appStateTrackerProvider;

  private Provider<NotifyDownloadManager> downloadManagerProvider;

  private Provider<NotifyApiSettings> apiSettingsProvider;

  private Provider<Context> contextProvider;

  private Provider<ActionExecutor> actionExecutorProvider;

  /**
   * Feeds the requestFactory field; its setter is named setRequestHandler.
   */
  private Provider<NotifyRequestFactory> requestProvider;

  private Provider<NetworkManager> networkManagerProvider;

  /**
   * Only stores the providers; nothing is resolved until injectMembers or a Lazy's first get().
   */
  public InAppStateFactoryMembersInjector(Provider<MessageBus> messageBusProvider,
      Provider<ApiManager> apiManagerProvider,
      Provider<EventManager> eventManagerProvider,
      Provider<AppStateTracker> appStateTrackerProvider,
      Provider<NotifyDownloadManager> downloadManagerProvider,
      Provider<NotifyApiSettings> apiSettingsProvider,
      Provider<Context> contextProvider,
      Provider<ActionExecutor> actionExecutorProvider,
      Provider<NotifyRequestFactory> requestProvider,
      Provider<NetworkManager> networkManagerProvider) {
    this.messageBusProvider = messageBusProvider;
    this.apiManagerProvider = apiManagerProvider;
    this.eventManagerProvider = eventManagerProvider;
    this.appStateTrackerProvider = appStateTrackerProvider;
    this.downloadManagerProvider = downloadManagerProvider;
    this.apiSettingsProvider = apiSettingsProvider;
    this.contextProvider = contextProvider;
    this.actionExecutorProvider = actionExecutorProvider;
    this.requestProvider = requestProvider;
    this.networkManagerProvider = networkManagerProvider;
  }

  @Override
  public void injectMembers(InAppStateFactory instance) {
    // Each DoubleCheck.lazy caches its first get(), so every state built by this factory shares
    // that instance.
    instance.messageBus = DoubleCheck.lazy(messageBusProvider);
    // ApiManager, NotifyDownloadManager, Context, ActionExecutor and NotifyRequestFactory are
    // resolved here, inside the factory's constructor.
    instance.apiManager = apiManagerProvider.get();
    instance.eventManager = DoubleCheck.lazy(eventManagerProvider);
    instance.appStateTracker = DoubleCheck.lazy(appStateTrackerProvider);
    // Resolved once per injection; the WAITING_FOR_CONTENT_AND_EVENT state built afterwards
    // receives this same object.
    instance.downloadManager = downloadManagerProvider.get();
    // apiSettings, like messageBus and networkManager, is passed to all four in-app states, so
    // once resolved a single instance serves every state the factory creates.
    instance.apiSettings = DoubleCheck.lazy(apiSettingsProvider);
    // Passed only to NotifyInAppStateLanded; it is still resolved here even if no LANDED state is
    // ever built.
    instance.context = contextProvider.get();
    instance.actionExecutor = actionExecutorProvider.get();
    instance.requestFactory = requestProvider.get();
    instance.networkManager = DoubleCheck.lazy(networkManagerProvider);
  }

  public static void setMessageBus(InAppStateFactory instance, Lazy<MessageBus> messageBus) {
    instance.messageBus = messageBus;
  }

  /**
   * Takes a resolved ApiManager, not a Lazy, matching the eager field.
   */
  public static void setApiManager(InAppStateFactory instance, ApiManager apiManager) {
    instance.apiManager = apiManager;
  }

  public static void setEventManager(InAppStateFactory instance, Lazy<EventManager> eventManager) {
    instance.eventManager = eventManager;
  }

  /**
   * Takes a Lazy because this factory's field is Lazy;
   * PushStateFactoryMembersInjector.setAppStateTracker takes a plain AppStateTracker for its eager
   * field.
   */
  public static void setAppStateTracker(InAppStateFactory instance, Lazy<AppStateTracker> appStateTracker) {
    instance.appStateTracker = appStateTracker;
  }

  public static void setDownloadManager(InAppStateFactory instance, NotifyDownloadManager downloadManager) {
    instance.downloadManager = downloadManager;
  }

  public static void setApiSettings(InAppStateFactory instance, Lazy<NotifyApiSettings> apiSettings) {
    instance.apiSettings = apiSettings;
  }

  public static void setContext(InAppStateFactory instance, Context context) {
    instance.context = context;
  }

  public static void setActionExecutor(InAppStateFactory instance, ActionExecutor actionExecutor) {
    instance.actionExecutor = actionExecutor;
  }

  /**
   * Assigns requestFactory despite the setter's name.
   */
  public static void setRequestHandler(InAppStateFactory instance, NotifyRequestFactory requestHandler) {
    instance.requestFactory = requestHandler;
  }

  public static void setNetworkManager(InAppStateFactory instance, Lazy<NetworkManager> networkManager) {
    instance.networkManager = networkManager;
  }
}
