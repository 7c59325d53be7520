package ru.pelraro.notify.core.api;

import dagger.Lazy;
import dagger.MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.InjectedFieldSignature;

import javax.inject.Provider;

import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.api.NotifyResourceParams;
import ru.pelraro.notify.core.accounts.SimCardReader;
import ru.pelraro.notify.core.storage.InstanceData;
import ru.pelraro.notify.core.storage.LocationProvider;

/**
 * Fills NotifyApi's fields from Dagger providers. Eager fields are resolved during injection, and
 * Lazy fields on their first get().
 */
public final class NotifyApi_MembersInjector implements MembersInjector<NotifyApi> {
  private final Provider<NotifyResourceParams> notifyResourceParamsProvider;

  private final Provider<ApplicationModule.ApplicationStartConfig> appConfigProvider;

  private final Provider<LocationProvider> locationProvider;

  private final Provider<SimCardReader> simCardReaderProvider;

  private final Provider<NetworkManager> networkManagerProvider;

  private final Provider<NotifyApiSettings> settingsProvider;

  private final Provider<InstanceData> configProvider;

  public NotifyApi_MembersInjector(Provider<NotifyResourceParams> notifyResourceParamsProvider,
      Provider<ApplicationModule.ApplicationStartConfig> appConfigProvider,
      Provider<LocationProvider> locationProvider,
      Provider<SimCardReader> simCardReaderProvider,
      Provider<NetworkManager> networkManagerProvider,
      Provider<NotifyApiSettings> settingsProvider, Provider<InstanceData> configProvider) {
    this.notifyResourceParamsProvider = notifyResourceParamsProvider;
    this.appConfigProvider = appConfigProvider;
    this.locationProvider = locationProvider;
    this.simCardReaderProvider = simCardReaderProvider;
    this.networkManagerProvider = networkManagerProvider;
    this.settingsProvider = settingsProvider;
    this.configProvider = configProvider;
  }

  public static MembersInjector<NotifyApi> create(
      Provider<NotifyResourceParams> notifyResourceParamsProvider,
      Provider<ApplicationModule.ApplicationStartConfig> appConfigProvider,
      Provider<LocationProvider> locationProvider,
      Provider<SimCardReader> simCardReaderProvider,
      Provider<NetworkManager> networkManagerProvider,
      Provider<NotifyApiSettings> settingsProvider, Provider<InstanceData> configProvider) {
    return new NotifyApi_MembersInjector(notifyResourceParamsProvider, appConfigProvider,
        locationProvider, simCardReaderProvider, networkManagerProvider, settingsProvider, configProvider);
  }

  /**
   * The signature string must match the target field's full name, so renaming a field in NotifyApi
   * means updating the matching string here.
   */
  @InjectedFieldSignature("ru.pelraro.notify.core.api.NotifyApi.notifyResourceParams")
  public static void injectNotifyResourceParams(NotifyApi instance,
      NotifyResourceParams notifyResourceParams) {
    // Assigns the field directly, so it must stay visible to this package and cannot be private.
    instance.notifyResourceParams = notifyResourceParams;
  }

  @InjectedFieldSignature("ru.pelraro.notify.core.api.NotifyApi.appConfig")
  public static void injectAppConfig(NotifyApi instance,
      ApplicationModule.ApplicationStartConfig appConfig) {
    instance.appConfig = appConfig;
  }

  @InjectedFieldSignature("ru.pelraro.notify.core.api.NotifyApi.locationProvider")
  public static void injectLocationProvider(NotifyApi instance,
      Lazy<LocationProvider> locationProvider) {
    instance.locationProvider = locationProvider;
  }

  @InjectedFieldSignature("ru.pelraro.notify.core.api.NotifyApi.simCardReader")
  public static void injectSimCardReader(NotifyApi instance,
      Lazy<SimCardReader> simCardReader) {
    instance.simCardReader = simCardReader;
  }

  @InjectedFieldSignature("ru.pelraro.notify.core.api.NotifyApi.networkManager")
  public static void injectNetworkManager(NotifyApi instance, NetworkManager networkManager) {
    instance.networkManager = networkManager;
  }

  @InjectedFieldSignature("ru.pelraro.notify.core.api.NotifyApi.settings")
  public static void injectSettings(NotifyApi instance, NotifyApiSettings settings) {
    instance.settings = settings;
  }

  @InjectedFieldSignature("ru.pelraro.notify.core.api.NotifyApi.config")
  public static void injectConfig(NotifyApi instance, Lazy<InstanceData> config) {
    instance.config = config;
  }

  @Override
  public void injectMembers(NotifyApi instance) {
    // Plain providers are called here, so a failure while building one of them surfaces during
    // injection.
    injectNotifyResourceParams(instance, notifyResourceParamsProvider.get());
    injectAppConfig(instance, appConfigProvider.get());
    // DoubleCheck.lazy defers the provider until the first Lazy.get() and keeps that single value,
    // even across threads. Each call makes a new wrapper, so every injected instance caches its
    // own value.
    injectLocationProvider(instance, DoubleCheck.lazy(locationProvider));
    injectSimCardReader(instance, DoubleCheck.lazy(simCardReaderProvider));
    injectNetworkManager(instance, networkManagerProvider.get());
    injectSettings(instance, settingsProvider.get());
    injectConfig(instance, DoubleCheck.lazy(configProvider));
  }
}
