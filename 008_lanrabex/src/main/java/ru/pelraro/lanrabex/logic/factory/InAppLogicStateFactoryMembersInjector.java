/*
 * Dagger members injector that fills the injected fields of InAppLogicStateFactory from providers.
 * The constructor stores one provider per field. injectMembers then resolves each provider and
 * hands the result to a static setter that assigns the package-private field directly. Fields
 * declared as Lazy receive a DoubleCheck wrapper, so their dependency is created on the first
 * get() and then cached, while the other fields receive an instance obtained at injection time.
 */
package ru.pelraro.lanrabex.logic.factory;

import android.content.Context;

import dagger.Lazy;
import dagger.MembersInjector;
import dagger.internal.DoubleCheck;

import javax.inject.Provider;

import ru.pelraro.lanrabex.api.AppSessionProvider;
import ru.pelraro.lanrabex.api.EventManager;
import ru.pelraro.lanrabex.api.SettingsPlugin;
import ru.pelraro.lanrabex.instance.RequestFactory;
import ru.pelraro.lanrabex.storage.content.ContentStorage;
import ru.pelraro.notify.core.api.ApiManager;
import ru.pelraro.notify.core.requests.ActionExecutor;
import ru.pelraro.notify.core.utils.components.MessageBus;

/**
 * Holds one provider per injected field of the factory; the setters below must share the factory's
 * package, because they write its package-private fields.
 */
public final class InAppLogicStateFactoryMembersInjector implements MembersInjector<InAppLogicStateFactory> {
  private Provider<MessageBus> messageBusProvider;

  private Provider<ApiManager> apiManagerProvider;

  private Provider<EventManager> eventManagerProvider;

  private Provider<AppSessionProvider> sessionHolderProvider;

  private Provider<ContentStorage> inAppStorageProvider;

  private Provider<SettingsPlugin> inAppSettingsProvider;

  private Provider<Context> contextProvider;

  private Provider<ActionExecutor> actionExecutorProvider;

  private Provider<RequestFactory> dispatcherProvider;

  public InAppLogicStateFactoryMembersInjector(Provider<MessageBus> messageBusProvider,
      Provider<ApiManager> apiManagerProvider, Provider<EventManager> eventManagerProvider,
      Provider<AppSessionProvider> sessionHolderProvider,
      Provider<ContentStorage> inAppStorageProvider,
      Provider<SettingsPlugin> inAppSettingsProvider, Provider<Context> contextProvider,
      Provider<ActionExecutor> actionExecutorProvider,
      Provider<RequestFactory> dispatcherProvider) {
    this.messageBusProvider = messageBusProvider;
    this.apiManagerProvider = apiManagerProvider;
    this.eventManagerProvider = eventManagerProvider;
    this.sessionHolderProvider = sessionHolderProvider;
    this.inAppStorageProvider = inAppStorageProvider;
    this.inAppSettingsProvider = inAppSettingsProvider;
    this.contextProvider = contextProvider;
    this.actionExecutorProvider = actionExecutorProvider;
    this.dispatcherProvider = dispatcherProvider;
  }

  /**
   * The four Lazy fields (message bus, event manager, session holder and settings) are not
   * resolved here; the other five dependencies are taken from their providers now, so any failure
   * to build them shows up during injection.
   */
  @Override
  public void injectMembers(InAppLogicStateFactory instance) {
    injectMessageBus(instance, DoubleCheck.lazy(messageBusProvider));
    injectApiManager(instance, apiManagerProvider.get());
    injectEventManager(instance, DoubleCheck.lazy(eventManagerProvider));
    injectSessionHolder(instance, DoubleCheck.lazy(sessionHolderProvider));
    injectInAppStorage(instance, inAppStorageProvider.get());
    injectInAppSettings(instance, DoubleCheck.lazy(inAppSettingsProvider));
    injectContext(instance, contextProvider.get());
    injectActionExecutor(instance, actionExecutorProvider.get());
    injectDispatcher(instance, dispatcherProvider.get());
  }

  /**
   * Each static setter only assigns its field, with no null check, so a null passed in simply ends
   * up in the factory.
   */
  public static void injectMessageBus(InAppLogicStateFactory instance,
      Lazy<MessageBus> messageBus) {
    instance.messageBus = messageBus;
  }

  public static void injectApiManager(InAppLogicStateFactory instance, ApiManager apiManager) {
    instance.apiManager = apiManager;
  }

  public static void injectEventManager(InAppLogicStateFactory instance,
      Lazy<EventManager> eventManager) {
    instance.eventManager = eventManager;
  }

  public static void injectSessionHolder(InAppLogicStateFactory instance,
      Lazy<AppSessionProvider> sessionHolder) {
    instance.sessionHolder = sessionHolder;
  }

  public static void injectInAppStorage(InAppLogicStateFactory instance,
      ContentStorage inAppStorage) {
    instance.inAppStorage = inAppStorage;
  }

  public static void injectInAppSettings(InAppLogicStateFactory instance,
      Lazy<SettingsPlugin> inAppSettings) {
    instance.inAppSettings = inAppSettings;
  }

  public static void injectContext(InAppLogicStateFactory instance, Context context) {
    instance.context = context;
  }

  public static void injectActionExecutor(InAppLogicStateFactory instance,
      ActionExecutor actionExecutor) {
    instance.actionExecutor = actionExecutor;
  }

  public static void injectDispatcher(InAppLogicStateFactory instance, RequestFactory dispatcher) {
    instance.dispatcher = dispatcher;
  }
}
