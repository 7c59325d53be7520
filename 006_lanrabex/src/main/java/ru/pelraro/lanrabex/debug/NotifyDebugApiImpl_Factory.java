/*
 * Builds a NotifyDebugApiImpl from ten injection providers. Each call to get() goes through
 * provideInstance and constructs a new object. Eight dependencies are resolved right away with
 * Provider.get(). The location provider and SIM card reader are instead wrapped with
 * DoubleCheck.lazy, so they are created only when the API first asks for them and that value is
 * then reused. create() packages a set of providers into a new factory, and newNotifyDebugApiImpl
 * takes already resolved objects and skips providers entirely.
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
  /**
   * Providers are kept unresolved so that nothing is built until get() runs.
   */
  private final Provider<Context> contextProvider;

  private final Provider<ApiManager> managerProvider;

  private final Provider<NotifyResourceParams> paramsProvider;

  private final Provider<ApplicationModule.ApplicationStartConfig> appConfigProvider;

  private final Provider<LocationProvider> locationProvider;

  private final Provider<SimCardReader> simCardReaderProvider;

  private final Provider<GcmRegistrar> gcmRegistrarProvider;

  private final Provider<NotifyApiSettings> settingsProvider;

  private final Provider<InstanceData> instanceDataProvider;

  private final Provider<NetworkManager> networkManagerProvider;

  /**
   * Only stores the providers; no dependency is resolved here, so building the factory creates
   * none of the objects it will later supply.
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

  /**
   * Delegates to the static path so the instance and static entry points share one construction
   * sequence.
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
   * Resolves the eager providers in parameter order while the object is being constructed, so a
   * failure in any of them surfaces here rather than later.
   */
  public static NotifyDebugApiImpl provideInstance(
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
    // DoubleCheck.lazy returns a Lazy that calls its provider at most once, on the first get(),
    // and caches the result after that; the location provider and SIM card reader are built only
    // if NotifyDebugApiImpl actually asks for them.
    return new NotifyDebugApiImpl(contextProvider.get(), managerProvider.get(), paramsProvider.get(), appConfigProvider.get(), DoubleCheck.lazy(locationProvider), DoubleCheck.lazy(simCardReaderProvider), gcmRegistrarProvider.get(), settingsProvider.get(), instanceDataProvider.get(), networkManagerProvider.get());
  }

  /**
   * Returns a new factory on every call, unlike NotifyDebugApiSettingsImpl_Factory, which hands
   * out one shared instance.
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
    return new NotifyDebugApiImpl_Factory(contextProvider, managerProvider, paramsProvider, appConfigProvider, locationProvider, simCardReaderProvider, gcmRegistrarProvider, settingsProvider, instanceDataProvider, networkManagerProvider);
  }

  /**
   * The caller supplies the Lazy wrappers itself, so any caching of the location provider and SIM
   * card reader depends on the Lazy objects passed in.
   */
  public static NotifyDebugApiImpl newNotifyDebugApiImpl(Context context, ApiManager manager,
      NotifyResourceParams params, ApplicationModule.ApplicationStartConfig appConfig,
      Lazy<LocationProvider> locationProvider, Lazy<SimCardReader> simCardReader,
      GcmRegistrar gcmRegistrar, NotifyApiSettings settings, InstanceData instanceData,
      NetworkManager networkManager) {
    return new NotifyDebugApiImpl(context, manager, params, appConfig, locationProvider, simCardReader, gcmRegistrar, settings, instanceData, networkManager);
  }
}
