/*
 * Builds NotifyDebugApiImpl for Dagger from ten providers. get() and the static provideInstance
 * resolve eight providers at build time and wrap the location and SIM-card reader providers with
 * DoubleCheck.lazy, so those two are resolved on first use and cached. create() only stores the
 * providers, and newNotifyDebugApiImpl takes values that are already resolved, with no provider
 * lookups. Every get() call constructs a new NotifyDebugApiImpl and with it a new thread pool.
 */
package ru.pelraro.lanrabex.debug;

import android.content.Context;

import dagger.Lazy;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

import ru.pelraro.lanrabex.api.ResourceParams;
import ru.pelraro.lanrabex.api.SettingsPlugin;
import ru.pelraro.notify.core.accounts.SimCardReader;
import ru.pelraro.notify.core.api.ApiManager;
import ru.pelraro.notify.core.api.ApplicationModule;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.gcm.GcmRegistrar;
import ru.pelraro.notify.core.storage.InstanceData;
import ru.pelraro.notify.core.storage.LocationProvider;

public final class NotifyDebugApiImpl_Factory implements Factory<NotifyDebugApiImpl> {
  private final Provider<Context> contextProvider;

  private final Provider<ApiManager> managerProvider;

  private final Provider<ResourceParams> paramsProvider;

  private final Provider<ApplicationModule.ApplicationStartConfig> appConfigProvider;

  /**
   * Named locationProvider rather than following the ...Provider pattern of the other fields; it
   * holds the Provider<LocationProvider> that later becomes a Lazy.
   */
  private final Provider<LocationProvider> locationProvider;

  private final Provider<SimCardReader> simCardReaderProvider;

  private final Provider<GcmRegistrar> gcmRegistrarProvider;

  private final Provider<SettingsPlugin> settingsProvider;

  private final Provider<InstanceData> instanceDataProvider;

  private final Provider<NetworkManager> networkManagerProvider;

  /**
   * Stores the providers without calling any of them; nothing is resolved until get().
   */
  public NotifyDebugApiImpl_Factory(
      Provider<Context> contextProvider,
      Provider<ApiManager> managerProvider,
      Provider<ResourceParams> paramsProvider,
      Provider<ApplicationModule.ApplicationStartConfig> appConfigProvider,
      Provider<LocationProvider> locationProvider,
      Provider<SimCardReader> simCardReaderProvider,
      Provider<GcmRegistrar> gcmRegistrarProvider,
      Provider<SettingsPlugin> settingsProvider,
      Provider<InstanceData> instanceDataProvider,
      Provider<NetworkManager> networkManagerProvider) {
    this.contextProvider = contextProvider;
    this.managerProvider = managerProvider;
    this.paramsProvider = paramsProvider;
    this.appConfigProvider = appConfigProvider;
    this.locationProvider = locationProvider;
    this.simCardReaderProvider = simCardReaderProvider;
    this.gcmRegistrarProvider = gcmRegistrarProvider;
    this.settingsProvider = settingsProvider;
    this.instanceDataProvider = instanceDataProvider;
    this.networkManagerProvider = networkManagerProvider;
  }

  /**
   * Delegates to provideInstance so the instance path and the static path build objects the same
   * way.
   */
  @Override
  public NotifyDebugApiImpl get() {
    return provideInstance(
        contextProvider,
        managerProvider,
        paramsProvider,
        appConfigProvider,
        locationProvider,
        simCardReaderProvider,
        gcmRegistrarProvider,
        settingsProvider,
        instanceDataProvider,
        networkManagerProvider);
  }

  /**
   * Arguments must keep the order of the NotifyDebugApiImpl constructor, since the call below
   * passes them by position.
   */
  public static NotifyDebugApiImpl provideInstance(
      Provider<Context> contextProvider,
      Provider<ApiManager> managerProvider,
      Provider<ResourceParams> paramsProvider,
      Provider<ApplicationModule.ApplicationStartConfig> appConfigProvider,
      Provider<LocationProvider> locationProvider,
      Provider<SimCardReader> simCardReaderProvider,
      Provider<GcmRegistrar> gcmRegistrarProvider,
      Provider<SettingsPlugin> settingsProvider,
      Provider<InstanceData> instanceDataProvider,
      Provider<NetworkManager> networkManagerProvider) {
    // Each get() on a provider here may return a new or shared object depending on how that
    // provider is bound; this factory does not cache them.
    return new NotifyDebugApiImpl(
        contextProvider.get(),
        managerProvider.get(),
        paramsProvider.get(),
        appConfigProvider.get(),
        DoubleCheck.lazy(locationProvider),
        DoubleCheck.lazy(simCardReaderProvider),
        gcmRegistrarProvider.get(),
        settingsProvider.get(),
        instanceDataProvider.get(),
        networkManagerProvider.get());
  }

  /**
   * Only wraps the providers in a new factory; no NotifyDebugApiImpl is built until get() is
   * called.
   */
  public static NotifyDebugApiImpl_Factory create(
      Provider<Context> contextProvider,
      Provider<ApiManager> managerProvider,
      Provider<ResourceParams> paramsProvider,
      Provider<ApplicationModule.ApplicationStartConfig> appConfigProvider,
      Provider<LocationProvider> locationProvider,
      Provider<SimCardReader> simCardReaderProvider,
      Provider<GcmRegistrar> gcmRegistrarProvider,
      Provider<SettingsPlugin> settingsProvider,
      Provider<InstanceData> instanceDataProvider,
      Provider<NetworkManager> networkManagerProvider) {
    return new NotifyDebugApiImpl_Factory(
        contextProvider,
        managerProvider,
        paramsProvider,
        appConfigProvider,
        locationProvider,
        simCardReaderProvider,
        gcmRegistrarProvider,
        settingsProvider,
        instanceDataProvider,
        networkManagerProvider);
  }

  /**
   * Builds the object from resolved values, so the caller supplies both Lazy wrappers itself.
   */
  public static NotifyDebugApiImpl newNotifyDebugApiImpl(
      Context context,
      ApiManager manager,
      ResourceParams params,
      ApplicationModule.ApplicationStartConfig appConfig,
      Lazy<LocationProvider> locationProvider,
      Lazy<SimCardReader> simCardReader,
      GcmRegistrar gcmRegistrar,
      SettingsPlugin settings,
      InstanceData instanceData,
      NetworkManager networkManager) {
    return new NotifyDebugApiImpl(
        context,
        manager,
        params,
        appConfig,
        locationProvider,
        simCardReader,
        gcmRegistrar,
        settings,
        instanceData,
        networkManager);
  }
}
