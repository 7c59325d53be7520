/*
 * Assembles a NotifyManagerImpl from the push, in-app and banner managers, pulling each one from
 * its provider on every get(). This factory keeps no instance, so each call builds a new
 * aggregate. Whether the three sub-managers are shared between aggregates depends on the providers
 * supplied.
 */
package app.notify.factory;

import dagger.internal.Factory;

import javax.inject.Provider;

import ru.pelraro.lanrabex.logic.managers.NotifyBannerManager;
import ru.pelraro.lanrabex.logic.managers.NotifyInAppManager;
import ru.pelraro.lanrabex.logic.managers.NotifyManagerImpl;
import ru.pelraro.lanrabex.logic.managers.NotifyPushManager;

public final class NotifyManagerImplFactory implements Factory<NotifyManagerImpl> {
  public final Provider<NotifyPushManager> pushManagerProvider;

  public final Provider<NotifyInAppManager> inAppManagerProvider;

  public final Provider<NotifyBannerManager> bannerManagerProvider;

  public NotifyManagerImplFactory(Provider<NotifyPushManager> pushManagerProvider,
            Provider<NotifyInAppManager> inAppManagerProvider,
            Provider<NotifyBannerManager> bannerManagerProvider) {  
    this.pushManagerProvider = pushManagerProvider;
    this.inAppManagerProvider = inAppManagerProvider;
    this.bannerManagerProvider = bannerManagerProvider;
  }

  @Override
  public NotifyManagerImpl get() {
    // All three managers are obtained eagerly, in push, in-app, banner order, before the
    // NotifyManagerImpl constructor runs.
    return new NotifyManagerImpl(pushManagerProvider.get(), inAppManagerProvider.get(), bannerManagerProvider.get());
  }
}
