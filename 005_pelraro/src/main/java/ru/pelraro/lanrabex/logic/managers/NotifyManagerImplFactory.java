/*
 * Builds a NotifyManagerImpl on each get(), fetching the push and in-app managers from their
 * providers at once and adding no caching of its own. The constructor is private, so instances
 * come only from the static create method.
 */
package ru.pelraro.lanrabex.logic.managers;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class NotifyManagerImplFactory implements Factory<NotifyManagerImpl> {

  private final Provider<NotifyPushManager> pushManagerProvider;

  private final Provider<NotifyInAppManager> inAppManagerProvider;

  private NotifyManagerImplFactory(
      Provider<NotifyPushManager> pushManagerProvider,
      Provider<NotifyInAppManager> inAppManagerProvider) {
    this.pushManagerProvider = pushManagerProvider;
    this.inAppManagerProvider = inAppManagerProvider;
  }

  @Override
  public final NotifyManagerImpl get() {
    return new NotifyManagerImpl(pushManagerProvider.get(), inAppManagerProvider.get());
  }

  public static NotifyManagerImplFactory create(
      Provider<NotifyPushManager> pushManagerProvider,
      Provider<NotifyInAppManager> inAppManagerProvider) {
    return new NotifyManagerImplFactory(pushManagerProvider, inAppManagerProvider);
  }
}
