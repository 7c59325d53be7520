/*
 * Builds GcmRegistrarImpl objects from seven dependency providers. The providers are stored when
 * the factory is made. Six of them are resolved each time get() runs and passed on through
 * newInstance. Settings storage is handed over as a Lazy rather than being resolved up front.
 */
package ru.pelraro.notify.core.gcm;

import android.content.Context;

import dagger.Lazy;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

import ru.pelraro.lanrabex.api.PlatformManager;
import ru.pelraro.notify.core.api.ApiManager;
import ru.pelraro.notify.core.api.ResourceParamsBase;
import ru.pelraro.notify.core.storage.KeyValueStorage;
import ru.pelraro.notify.core.storage.LockManager;
import ru.pelraro.notify.core.utils.components.MessageBus;

public final class GcmRegistrarImpl_Factory implements Factory<GcmRegistrarImpl> {
  private final Provider<Context> contextProvider;

  private final Provider<LockManager> lockProvider;

  private final Provider<ApiManager> managerProvider;

  private final Provider<MessageBus> busProvider;

  private final Provider<ResourceParamsBase> paramsProvider;

  private final Provider<PlatformManager> platformManagerProvider;

  /**
   * Unlike the other providers, this one is never called directly in get(); it is only wrapped so
   * its value can be fetched later.
   */
  private final Provider<KeyValueStorage> settingsProvider;

  public GcmRegistrarImpl_Factory(Provider<Context> contextProvider,
      Provider<LockManager> lockProvider, Provider<ApiManager> managerProvider,
      Provider<MessageBus> busProvider, Provider<ResourceParamsBase> paramsProvider,
      Provider<PlatformManager> platformManagerProvider,
      Provider<KeyValueStorage> settingsProvider) {
    this.contextProvider = contextProvider;
    this.lockProvider = lockProvider;
    this.managerProvider = managerProvider;
    this.busProvider = busProvider;
    this.paramsProvider = paramsProvider;
    this.platformManagerProvider = platformManagerProvider;
    this.settingsProvider = settingsProvider;
  }

  @Override
  public GcmRegistrarImpl get() {
    // Each call creates a new GcmRegistrarImpl and calls get() on six providers in the
    // constructor's parameter order. DoubleCheck.lazy wraps the settings provider, so
    // KeyValueStorage is first requested on the first Lazy.get() call and that same value is
    // reused afterwards.
    return newInstance(
        contextProvider.get(),
        lockProvider.get(),
        managerProvider.get(),
        busProvider.get(),
        paramsProvider.get(),
        platformManagerProvider.get(),
        DoubleCheck.lazy(settingsProvider));
  }

  /**
   * Only records the providers. No dependency is requested until get() is called on the returned
   * factory.
   */
  public static GcmRegistrarImpl_Factory create(
      Provider<Context> contextProvider,
      Provider<LockManager> lockProvider,
      Provider<ApiManager> managerProvider,
      Provider<MessageBus> busProvider,
      Provider<ResourceParamsBase> paramsProvider,
      Provider<PlatformManager> platformManagerProvider,
      Provider<KeyValueStorage> settingsProvider) {
    return new GcmRegistrarImpl_Factory(
        contextProvider,
        lockProvider,
        managerProvider,
        busProvider,
        paramsProvider,
        platformManagerProvider,
        settingsProvider);
  }

  /** Proxies {@link GcmRegistrarImpl#GcmRegistrarImpl} constructor. */
  public static GcmRegistrarImpl newInstance(
      Context context,
      LockManager lock,
      ApiManager manager,
      MessageBus bus,
      ResourceParamsBase params,
      PlatformManager platformManager,
      Lazy<KeyValueStorage> settings) {
    // Takes ready values rather than providers, so a caller can pass its own Lazy for settings
    // without going through get().
    return new GcmRegistrarImpl(context, lock, manager, bus, params, platformManager, settings);
  }
}
