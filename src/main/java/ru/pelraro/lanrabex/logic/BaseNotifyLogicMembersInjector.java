/*
 * Fills three Lazy fields of a BaseNotifyLogic, eventManager, apiManager and messageBus, from
 * Providers stored at construction. injectMembers sets all three in one call. Each static setter
 * writes one field with a Lazy the caller supplies, and so replaces whatever injectMembers put
 * there or is overwritten by a later injectMembers call.
 */
package ru.pelraro.lanrabex.logic;

import dagger.Lazy;
import dagger.MembersInjector;
import dagger.internal.DoubleCheck;

import javax.inject.Provider;

import ru.pelraro.lanrabex.api.EventManager;
import ru.pelraro.notify.core.api.ApiManager;
import ru.pelraro.notify.core.utils.components.MessageBus;

/**
 * Fills the package-private Lazy fields of BaseNotifyLogic.
 */
public final class BaseNotifyLogicMembersInjector implements MembersInjector<BaseNotifyLogic> {
  private Provider<EventManager> eventManagerProvider;

  private Provider<ApiManager> apiManagerProvider;

  private Provider<MessageBus> messageBusProvider;

  /**
   * Only stores the three Providers; none of them is called here or during injection.
   */
  public BaseNotifyLogicMembersInjector(Provider<EventManager> eventManagerProvider,
      Provider<ApiManager> apiManagerProvider,
      Provider<MessageBus> messageBusProvider) {
    this.eventManagerProvider = eventManagerProvider;
    this.apiManagerProvider = apiManagerProvider;
    this.messageBusProvider = messageBusProvider;
  }

  @Override
  public void injectMembers(BaseNotifyLogic instance) {
    // DoubleCheck.lazy resolves its Provider on the first get() and returns that same instance
    // afterwards. Nothing is resolved during injection.
    instance.eventManager = DoubleCheck.lazy(eventManagerProvider);
    instance.apiManager = DoubleCheck.lazy(apiManagerProvider);
    instance.messageBus = DoubleCheck.lazy(messageBusProvider);
  }

  /**
   * Each static setter assigns one field.
   */
  public static void setEventManager(BaseNotifyLogic instance, Lazy<EventManager> eventManager) {
    // The given Lazy is stored as is, with no null check, so a null here fails only when
    // BaseNotifyLogic first reads the field.
    instance.eventManager = eventManager;
  }

  public static void setApiManager(BaseNotifyLogic instance, Lazy<ApiManager> apiManager) {
    instance.apiManager = apiManager;
  }

  public static void setMessageBus(BaseNotifyLogic instance, Lazy<MessageBus> messageBus) {
    instance.messageBus = messageBus;
  }
}
