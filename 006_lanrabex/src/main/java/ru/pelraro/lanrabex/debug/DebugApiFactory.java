/*
 * Builds DebugApiImpl instances from ten providers held since construction. Each get resolves
 * eight of them at once and wraps the location and SIM reader providers in DoubleCheck.lazy, so
 * those two are requested only when the new instance first uses them. The factory does no caching
 * itself: each get makes a new DebugApiImpl. Sharing one instance is left to a DoubleCheck wrapper
 * such as the one in DaggerDebugComponent.
 */
package ru.pelraro.lanrabex.debug;

import android.content.Context;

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

public final class DebugApiFactory implements Factory<DebugApiImpl> {
  private final Provider<Context> contextProvider;

  private final Provider<ApiManager> apiManagerProvider;

  private final Provider<NotifyResourceParams> resourceParamsProvider;

  private final Provider<ApplicationModule.ApplicationStartConfig> startConfigProvider;

  private final Provider<LocationProvider> locationProvider;

  private final Provider<SimCardReader> simCardReaderProvider;

  private final Provider<GcmRegistrar> gcmRegistrarProvider;

  private final Provider<NotifyApiSettings> apiSettingsProvider;

  private final Provider<InstanceData> instanceDataProvider;

  private final Provider<NetworkManager> networkManagerProvider;

  /**
   * Private, so instances come only from create; the arguments are stored as given, with no null
   * checks.
   */
  private DebugApiFactory(
      Provider<Context> contextProvider,
      Provider<ApiManager> apiManagerProvider,
      Provider<NotifyResourceParams> resourceParamsProvider,
      Provider<ApplicationModule.ApplicationStartConfig> startConfigProvider,
      Provider<LocationProvider> locationProvider,
      Provider<SimCardReader> simCardReaderProvider,
      Provider<GcmRegistrar> gcmRegistrarProvider,
      Provider<NotifyApiSettings> apiSettingsProvider,
      Provider<InstanceData> instanceDataProvider,
      Provider<NetworkManager> networkManagerProvider) {
    this.contextProvider =
        contextProvider;
    this.apiManagerProvider =
        apiManagerProvider;
    this.resourceParamsProvider =
        resourceParamsProvider;
    this.startConfigProvider =
        startConfigProvider;
    this.locationProvider =
        locationProvider;
    this.simCardReaderProvider =
        simCardReaderProvider;
    this.gcmRegistrarProvider =
        gcmRegistrarProvider;
    this.apiSettingsProvider =
        apiSettingsProvider;
    this.instanceDataProvider =
        instanceDataProvider;
    this.networkManagerProvider =
        networkManagerProvider;
  }

  @Override
  public DebugApiImpl get() {
    // The argument order must match the DebugApiImpl constructor exactly, with the two Lazy
    // wrappers in the fifth and sixth places. New Lazy objects are made on each call, so each
    // instance memoizes its own first fetch of the location source and SIM reader.
    return new DebugApiImpl(
        contextProvider.get(),
        apiManagerProvider.get(),
        resourceParamsProvider.get(),
        startConfigProvider.get(),
        DoubleCheck.lazy(locationProvider),
        DoubleCheck.lazy(simCardReaderProvider),
        gcmRegistrarProvider.get(),
        apiSettingsProvider.get(),
        instanceDataProvider.get(),
        networkManagerProvider.get());
  }

  /**
   * Static entry used by the component. It returns a new factory on every call, so a caller that
   * wants one shared DebugApiImpl must cache the result, as the component does with DoubleCheck.
   */
  public static DebugApiFactory create(
      Provider<Context> contextProvider,
      Provider<ApiManager> apiManagerProvider,
      Provider<NotifyResourceParams> resourceParamsProvider,
      Provider<ApplicationModule.ApplicationStartConfig> startConfigProvider,
      Provider<LocationProvider> locationProvider,
      Provider<SimCardReader> simCardReaderProvider,
      Provider<GcmRegistrar> gcmRegistrarProvider,
      Provider<NotifyApiSettings> apiSettingsProvider,
      Provider<InstanceData> instanceDataProvider,
      Provider<NetworkManager> networkManagerProvider) {
    return new DebugApiFactory(
        contextProvider,
        apiManagerProvider,
        resourceParamsProvider,
        startConfigProvider,
        locationProvider,
        simCardReaderProvider,
        gcmRegistrarProvider,
        apiSettingsProvider,
        instanceDataProvider,
        networkManagerProvider);
  }
}
