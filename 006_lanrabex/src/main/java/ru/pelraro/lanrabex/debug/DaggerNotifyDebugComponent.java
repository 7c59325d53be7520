/*
 * Builds the object graph behind NotifyDebugApi. The Builder collects a required ApiComponent and
 * an ApplicationModule that defaults to a new one. initialize then wires providers in dependency
 * order. ApiManager, LocationProvider, SimCardReader and MessageBus come from the ApiComponent.
 * The Context, start config, policy config and socket factory provider come from the module.
 * getApi hands out the single NotifyDebugApiImpl cached by the last provider wired.
 */
package ru.pelraro.lanrabex.debug;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.api.NotifyResourceParams;
import ru.pelraro.lanrabex.api.NotifyResourceParams_Factory;
import ru.pelraro.notify.core.accounts.SimCardReader;
import ru.pelraro.notify.core.api.ApiComponent;
import ru.pelraro.notify.core.api.ApiManager;
import ru.pelraro.notify.core.api.ApplicationModule;
import ru.pelraro.notify.core.api.ApplicationModule_ProvideContextFactory;
import ru.pelraro.notify.core.api.ApplicationModule_ProvideNotifyPolicyConfigFactory;
import ru.pelraro.notify.core.api.ApplicationModule_ProvideSocketFactoryProviderFactory;
import ru.pelraro.notify.core.api.ApplicationModule_ProvideStartConfigFactory;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.api.NetworkManagerImpl_Factory;
import ru.pelraro.notify.core.gcm.GcmRegistrar;
import ru.pelraro.notify.core.storage.InstanceData;
import ru.pelraro.notify.core.storage.LocationProvider;
import ru.pelraro.notify.core.utils.components.MessageBus;

public final class DaggerNotifyDebugComponent implements NotifyDebugComponent {
  /**
   * The three debug implementations are cached per component. They are later passed where
   * NotifyDebugApiImpl expects a GcmRegistrar, a NotifyApiSettings and an InstanceData.
   */
  private Provider<NotifyDebugRandomGcmRegistrarImpl> notifyDebugRandomGcmRegistrarImplProvider;

  private Provider<NotifyDebugApiSettingsImpl> notifyDebugApiSettingsImplProvider;

  private Provider<NotifyDebugInstanceDataImpl> notifyDebugInstanceDataImplProvider;

  /**
   * Adapter that asks the ApiComponent for its ApiManager on each get(), with no caching.
   */
  private ApiManagerProvider getProvider;

  private ApplicationModule_ProvideContextFactory provideContextProvider;

  private NetworkManagerImpl_Factory networkManagerImplProvider;

  /**
   * Cached view over networkManagerImplProvider, so every consumer in this component shares one
   * NetworkManager.
   */
  private Provider<NetworkManager> provideNetworkManagerProvider;

  private Provider<NotifyResourceParams> notifyResourceParamsProvider;

  private MessageBusProvider getBusProvider;

  private ApplicationModule_ProvideStartConfigFactory provideStartConfigProvider;

  private LocationProviderProvider getLocationProvider;

  private ApplicationModule_ProvideNotifyPolicyConfigFactory provideNotifyPolicyConfigProvider;

  private ApplicationModule_ProvideSocketFactoryProviderFactory provideSocketFactoryProvider;

  private SimCardReaderProvider getSimCardReaderProvider;

  private Provider<NotifyDebugApiImpl> notifyDebugApiImplProvider;

  /**
   * Private, so instances come only from Builder.build(), which has already checked both inputs.
   */
  private DaggerNotifyDebugComponent(Builder builder) {
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  @SuppressWarnings("unchecked")
  private void initialize(final Builder builder) {

    // The Context factory is created first because several of the bindings below take it as input.
    this.provideContextProvider = ApplicationModule_ProvideContextFactory.create(builder.applicationModule);

    // This adapter and the three like it fetch from the ApiComponent on every call and cache
    // nothing. Each value lives as long as the ApiComponent keeps it.
    this.getProvider = new ApiManagerProvider(builder.apiComponent);

    // DoubleCheck keeps the first instance it gets, so one NotifyResourceParams serves the whole
    // component. The raw cast lets the module's Context factory stand as a Provider<Context>.
    this.notifyResourceParamsProvider = DoubleCheck.provider(
        NotifyResourceParams_Factory.create(
            (Provider) provideContextProvider));

    this.provideStartConfigProvider =
        ApplicationModule_ProvideStartConfigFactory.create(builder.applicationModule);

    this.getLocationProvider = new LocationProviderProvider(builder.apiComponent);

    this.getSimCardReaderProvider = new SimCardReaderProvider(builder.apiComponent);

    this.notifyDebugRandomGcmRegistrarImplProvider =
        DoubleCheck
            .provider(
                NotifyDebugRandomGcmRegistrarImpl_Factory.create((Provider) provideContextProvider));

    this.notifyDebugApiSettingsImplProvider =
        DoubleCheck.provider(NotifyDebugApiSettingsImpl_Factory.create());

    this.notifyDebugInstanceDataImplProvider =
        DoubleCheck
            .provider(
                NotifyDebugInstanceDataImpl_Factory.create((Provider) provideContextProvider));

    this.getBusProvider = new MessageBusProvider(builder.apiComponent);

    this.provideNotifyPolicyConfigProvider =
        ApplicationModule_ProvideNotifyPolicyConfigFactory.create(builder.applicationModule);

    this.provideSocketFactoryProvider =
        ApplicationModule_ProvideSocketFactoryProviderFactory.create(builder.applicationModule);

    // Reached only through the DoubleCheck wrapper below, so its get() runs once per component.
    this.networkManagerImplProvider =
        NetworkManagerImpl_Factory.create(
            (Provider) provideContextProvider,
            getBusProvider,
            (Provider) provideNotifyPolicyConfigProvider,
            (Provider) provideSocketFactoryProvider);

    this.provideNetworkManagerProvider =
        DoubleCheck.provider((Provider) networkManagerImplProvider);

    // Every provider passed here must already be assigned above, because one still null at this
    // point would be captured as null. The double casts retype the debug classes to the interfaces
    // that the factory's parameters take.
    this.notifyDebugApiImplProvider =
        DoubleCheck.provider(
            NotifyDebugApiImpl_Factory.create(
                (Provider) provideContextProvider,
                getProvider,
                (Provider) notifyResourceParamsProvider,
                (Provider) provideStartConfigProvider,
                getLocationProvider,
                getSimCardReaderProvider,
                (Provider<GcmRegistrar>) (Provider) notifyDebugRandomGcmRegistrarImplProvider,
                (Provider<NotifyApiSettings>) (Provider) notifyDebugApiSettingsImplProvider,
                (Provider<InstanceData>) (Provider) notifyDebugInstanceDataImplProvider,
                (Provider) provideNetworkManagerProvider));
  }

  @Override
  public NotifyDebugApi getApi() {
    // The first call builds NotifyDebugApiImpl and its cached dependencies, and later calls return
    // that same object.
    return notifyDebugApiImplProvider.get();
  }

  public static final class Builder {
    private ApplicationModule applicationModule;

    private ApiComponent apiComponent;

    private Builder() {}

    /**
     * A missing ApplicationModule is replaced with a default one. A missing ApiComponent fails
     * here with IllegalStateException instead of later at get().
     */
    public NotifyDebugComponent build() {
      if (applicationModule == null) {
        this.applicationModule = new ApplicationModule();
      }
      if (apiComponent == null) {
        throw new IllegalStateException(ApiComponent.class.getCanonicalName() + " must be set");
      }
      return new DaggerNotifyDebugComponent(this);
    }

    public Builder applicationModule(ApplicationModule applicationModule) {
      // checkNotNull throws NullPointerException at once, so null cannot be used to unset a value
      // already given.
      this.applicationModule = Preconditions.checkNotNull(applicationModule);
      return this;
    }

    public Builder apiComponent(ApiComponent apiComponent) {
      this.apiComponent = Preconditions.checkNotNull(apiComponent);
      return this;
    }
  }

  /**
   * Adapts one ApiComponent accessor to a Provider, and the three classes below follow the same
   * pattern for other accessors.
   */
  private static class ApiManagerProvider implements Provider<ApiManager> {
    private final ApiComponent apiComponent;

    ApiManagerProvider(ApiComponent apiComponent) {
      this.apiComponent = apiComponent;
    }

    @Override
    public ApiManager get() {
      // A null from the component throws NullPointerException with this message. This happens at
      // the first get(), not at build time.
      return Preconditions.checkNotNull(
          apiComponent.get(), "Cannot return null from a non-@Nullable component method");
    }
  }

  private static class LocationProviderProvider implements Provider<LocationProvider> {
    private final ApiComponent apiComponent;

    LocationProviderProvider(ApiComponent apiComponent) {
      this.apiComponent = apiComponent;
    }

    @Override
    public LocationProvider get() {
      return Preconditions.checkNotNull(
          apiComponent.getLocation(), "Cannot return null from a non-@Nullable component method");
    }
  }

  private static class SimCardReaderProvider implements Provider<SimCardReader> {
    private final ApiComponent apiComponent;

    SimCardReaderProvider(ApiComponent apiComponent) {
      this.apiComponent = apiComponent;
    }

    @Override
    public SimCardReader get() {
      return Preconditions.checkNotNull(
          apiComponent.getSimCardReader(),
          "Cannot return null from a non-@Nullable component method");
    }
  }

  private static class MessageBusProvider implements Provider<MessageBus> {
    private final ApiComponent apiComponent;

    MessageBusProvider(ApiComponent apiComponent) {
      this.apiComponent = apiComponent;
    }

    @Override
    public MessageBus get() {
      return Preconditions.checkNotNull(
          apiComponent.getBus(), "Cannot return null from a non-@Nullable component method");
    }
  }
}
