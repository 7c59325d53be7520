/*
 * Dagger factory holding one provider per constructor argument of NotifyDebugApiImpl. get resolves
 * the eager providers at call time and builds a new object. The location provider and the sim card
 * reader are wrapped with DoubleCheck.lazy instead, so they are resolved only on first use. create
 * only wraps providers, while newInstance takes ready values, so a caller outside the graph can
 * build the object too. The argument order in all three paths must match the constructor.
 */
package ru.pelraro.lanrabex.debug;

import android.content.Context;

import dagger.Lazy;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.api.NotifyResourceParams;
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

  private final Provider<NotifyResourceParams> paramsProvider;

  private final Provider<ApplicationModule.ApplicationStartConfig> appConfigProvider;

  /**
   * Holds a Provider of LocationProvider; get never calls it directly but hands it to
   * DoubleCheck.lazy.
   */
  private final Provider<LocationProvider> locationProvider;

  private final Provider<SimCardReader> simCardReaderProvider;

  private final Provider<GcmRegistrar> gcmRegistrarProvider;

  private final Provider<NotifyApiSettings> settingsProvider;

  private final Provider<InstanceData> instanceDataProvider;

  private final Provider<NetworkManager> networkManagerProvider;

  /**
   * Only stores the providers; nothing is resolved until get.
   */
  public NotifyDebugApiImpl_Factory(
      Provider<Context> contextProvider,
      Provider<ApiManager> managerProvider,
      Provider<NotifyResourceParams> paramsProvider,
      Provider<ApplicationModule.ApplicationStartConfig> appConfigProvider,
      Provider<LocationProvider> locationProvider,
      Provider<SimCardReader> simCardReaderProvider,
      Provider<GcmRegistrar> gcmRegistrarProvider,
      Provider<NotifyApiSettings> settingsProvider,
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

  @Override
  public NotifyDebugApiImpl get() {
    // Each get call asks every eager provider again; whether that returns shared or new objects
    // depends on how each binding is scoped.
    return newInstance(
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
   * Same as the constructor; provided for the generated graph code, which calls it instead of new.
   */
  public static NotifyDebugApiImpl_Factory create(
      Provider<Context> contextProvider,
      Provider<ApiManager> managerProvider,
      Provider<NotifyResourceParams> paramsProvider,
      Provider<ApplicationModule.ApplicationStartConfig> appConfigProvider,
      Provider<LocationProvider> locationProvider,
      Provider<SimCardReader> simCardReaderProvider,
      Provider<GcmRegistrar> gcmRegistrarProvider,
      Provider<NotifyApiSettings> settingsProvider,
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
   * Bypasses the providers entirely, so the caller must supply the two Lazy wrappers itself.
   */
  public static NotifyDebugApiImpl newInstance(
      Context context,
      ApiManager manager,
      NotifyResourceParams params,
      ApplicationModule.ApplicationStartConfig appConfig,
      Lazy<LocationProvider> locationProvider,
      Lazy<SimCardReader> simCardReader,
      GcmRegistrar gcmRegistrar,
      NotifyApiSettings settings,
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
