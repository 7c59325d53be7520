/*
 * Supplies NotifyRequestFactoryImpl objects through Dagger's Factory interface, using ten injected
 * providers. The constructor or the static create method keeps the providers in final fields, and
 * get() turns them into constructor arguments. Two of those arguments are resolved at once and the
 * other eight are passed as lazy handles. Nothing is cached here, so each get() call builds a new
 * object; any scoping is up to whoever wraps this factory.
 */
package ru.pelraro.lanrabex.requests;

import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

import ru.pelraro.lanrabex.api.EventManager;
import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.api.NotifyResourceParams;
import ru.pelraro.lanrabex.storage.ContentStorage;
import ru.pelraro.notify.core.accounts.SimCardReader;
import ru.pelraro.notify.core.api.ApplicationModule;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.gcm.GcmRegistrar;
import ru.pelraro.notify.core.storage.InstanceData;
import ru.pelraro.notify.core.storage.LocationProvider;

@SuppressWarnings("all")
public final class NotifyRequestFactoryImplFactory implements Factory<NotifyRequestFactoryImpl> {
  /**
   * Read at every get() call, unlike most of the other providers, so each call may fetch a fresh
   * NotifyResourceParams.
   */
  private final Provider<NotifyResourceParams> resourceParamsProvider;

  /**
   * Each lazy wrapper built from this provider calls it at most once, but every get() makes a new
   * wrapper. Two get() calls can therefore yield two InstanceData values unless the provider
   * itself reuses one.
   */
  private final Provider<InstanceData> instanceDataProvider;

  private final Provider<LocationProvider> locationProvider;

  private final Provider<GcmRegistrar> gcmRegistrarProvider;

  private final Provider<NotifyApiSettings> apiSettingsProvider;

  private final Provider<EventManager> eventManagerProvider;

  private final Provider<ContentStorage> contentStorageProvider;

  private final Provider<SimCardReader> simCardReaderProvider;

  private final Provider<NetworkManager> networkManagerProvider;

  /**
   * Also read eagerly at each get(), so a start config must be obtainable at the moment the
   * request factory is built.
   */
  private final Provider<ApplicationModule.ApplicationStartConfig> applicationStartConfigProvider;

  /**
   * Only stores references and invokes no provider, so a failing provider only shows up later,
   * when get() or a lazy handle first uses it.
   */
  public NotifyRequestFactoryImplFactory(
      Provider<NotifyResourceParams> resourceParamsProvider,
      Provider<InstanceData> instanceDataProvider,
      Provider<LocationProvider> locationProvider,
      Provider<GcmRegistrar> gcmRegistrarProvider,
      Provider<NotifyApiSettings> apiSettingsProvider,
      Provider<EventManager> eventManagerProvider,
      Provider<ContentStorage> contentStorageProvider,
      Provider<SimCardReader> simCardReaderProvider,
      Provider<NetworkManager> networkManagerProvider,
      Provider<ApplicationModule.ApplicationStartConfig> applicationStartConfigProvider) {
    this.resourceParamsProvider = resourceParamsProvider;
    this.instanceDataProvider = instanceDataProvider;
    this.locationProvider = locationProvider;
    this.gcmRegistrarProvider = gcmRegistrarProvider;
    this.apiSettingsProvider = apiSettingsProvider;
    this.eventManagerProvider = eventManagerProvider;
    this.contentStorageProvider = contentStorageProvider;
    this.simCardReaderProvider = simCardReaderProvider;
    this.networkManagerProvider = networkManagerProvider;
    this.applicationStartConfigProvider = applicationStartConfigProvider;
  }

  @Override
  public NotifyRequestFactoryImpl get() {
    // Only the resource params and the start config are resolved now. The other eight providers
    // are wrapped in DoubleCheck.lazy, so each runs only on first use and then keeps returning
    // that same instance. The argument order must match the NotifyRequestFactoryImpl constructor
    // exactly.
    return new NotifyRequestFactoryImpl(resourceParamsProvider.get(), DoubleCheck.lazy(instanceDataProvider), DoubleCheck.lazy(locationProvider), DoubleCheck.lazy(gcmRegistrarProvider), DoubleCheck.lazy(apiSettingsProvider), DoubleCheck.lazy(eventManagerProvider), DoubleCheck.lazy(contentStorageProvider), DoubleCheck.lazy(simCardReaderProvider), DoubleCheck.lazy(networkManagerProvider), applicationStartConfigProvider.get());
  }

  /**
   * The providers are stored as given and are not called until get().
   */
  public static NotifyRequestFactoryImplFactory create(
      Provider<NotifyResourceParams> resourceParamsProvider,
      Provider<InstanceData> instanceDataProvider,
      Provider<LocationProvider> locationProvider,
      Provider<GcmRegistrar> gcmRegistrarProvider,
      Provider<NotifyApiSettings> apiSettingsProvider,
      Provider<EventManager> eventManagerProvider,
      Provider<ContentStorage> contentStorageProvider,
      Provider<SimCardReader> simCardReaderProvider,
      Provider<NetworkManager> networkManagerProvider,
      Provider<ApplicationModule.ApplicationStartConfig> applicationStartConfigProvider) {
    // Passes the providers to the constructor one to one, in the same order as its parameter list.
    return new NotifyRequestFactoryImplFactory(resourceParamsProvider, instanceDataProvider, locationProvider, gcmRegistrarProvider, apiSettingsProvider, eventManagerProvider, contentStorageProvider, simCardReaderProvider, networkManagerProvider, applicationStartConfigProvider);
  }
}
