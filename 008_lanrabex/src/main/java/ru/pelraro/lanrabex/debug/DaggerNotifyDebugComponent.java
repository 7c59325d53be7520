package ru.pelraro.lanrabex.debug;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import ru.pelraro.lanrabex.api.ResourceParams;
import ru.pelraro.lanrabex.api.ResourceParamsFactory;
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
import ru.pelraro.notify.core.storage.LocationProvider;
import ru.pelraro.notify.core.utils.components.MessageBus;

/**
 * Wires the debug API graph. Objects behind DoubleCheck providers are created once per component
 * instance; the other providers create or fetch a value on every get.
 */
public final class DaggerNotifyDebugComponent implements NotifyDebugComponent {
  private Provider<NotifyDebugRandomGcmRegistrarImpl> notifyDebugRandomGcmRegistrarImplProvider;

  private Provider<NotifyDebugApiSettingsImpl> notifyDebugApiSettingsImplProvider;

  private Provider<NotifyDebugInstanceDataImpl> notifyDebugInstanceDataImplProvider;

  private Provider<NotifyDebugApiImpl> notifyDebugApiImplProvider;

  private ApplicationModule_ProvideContextFactory provideContextProvider;

  private ApiManagerProvider getProvider;

  private Provider<ResourceParams> notifyResourceParamsProvider;

  private ApplicationModule_ProvideStartConfigFactory provideStartConfigProvider;

  private LocationProviderProvider getLocationProvider;

  private SimCardReaderProvider getSimCardReaderProvider;

  private MessageBusProvider getBusProvider;

  private ApplicationModule_ProvideNotifyPolicyConfigFactory provideNotifyPolicyConfigProvider;

  private ApplicationModule_ProvideSocketFactoryProviderFactory provideSocketFactoryProvider;

  private NetworkManagerImpl_Factory networkManagerImplProvider;

  private Provider<NetworkManager> provideNetworkManagerProvider;

  private DaggerNotifyDebugComponent(Builder builder) {
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Order matters. Each provider must be assigned before any factory that takes it as an argument,
   * because the factory captures the reference when it is created. A field used before assignment
   * would be passed as null.
   */
  @SuppressWarnings("unchecked")
  private void initialize(final Builder builder) {

    this.provideContextProvider =
        ApplicationModule_ProvideContextFactory.create(builder.applicationModule);
    this.getProvider = new ApiManagerProvider(builder.apiComponent);
    this.notifyResourceParamsProvider =
        DoubleCheck.provider(ResourceParamsFactory.create(provideContextProvider));
    this.provideStartConfigProvider =
        ApplicationModule_ProvideStartConfigFactory.create(builder.applicationModule);
    this.getLocationProvider = new LocationProviderProvider(builder.apiComponent);
    this.getSimCardReaderProvider = new SimCardReaderProvider(builder.apiComponent);
    this.notifyDebugRandomGcmRegistrarImplProvider =
        DoubleCheck.provider(
            NotifyDebugRandomGcmRegistrarImpl_Factory.create(provideContextProvider));
    this.notifyDebugApiSettingsImplProvider =
        DoubleCheck.provider(NotifyDebugApiSettingsImpl_Factory.create());
    this.notifyDebugInstanceDataImplProvider =
        DoubleCheck.provider(NotifyDebugInstanceDataImpl_Factory.create(provideContextProvider));
    this.getBusProvider = new MessageBusProvider(builder.apiComponent);
    this.provideNotifyPolicyConfigProvider =
        ApplicationModule_ProvideNotifyPolicyConfigFactory.create(builder.applicationModule);
    this.provideSocketFactoryProvider =
        ApplicationModule_ProvideSocketFactoryProviderFactory.create(builder.applicationModule);
    this.networkManagerImplProvider =
        NetworkManagerImpl_Factory.create(
            provideContextProvider,
            getBusProvider,
            provideNotifyPolicyConfigProvider,
            provideSocketFactoryProvider);
    // The raw cast adapts the implementation factory to Provider<NetworkManager>. DoubleCheck
    // makes the network manager a single instance within this component.
    this.provideNetworkManagerProvider =
        DoubleCheck.provider((Provider) networkManagerImplProvider);
    // Built last because it takes nearly every provider above. The raw casts drop the generic
    // types of the debug implementation providers.
    this.notifyDebugApiImplProvider =
        DoubleCheck.provider(
            NotifyDebugApiImpl_Factory.create(
                provideContextProvider,
                getProvider,
                notifyResourceParamsProvider,
                provideStartConfigProvider,
                getLocationProvider,
                getSimCardReaderProvider,
                (Provider) notifyDebugRandomGcmRegistrarImplProvider,
                (Provider) notifyDebugApiSettingsImplProvider,
                (Provider) notifyDebugInstanceDataImplProvider,
                provideNetworkManagerProvider));
  }

  /**
   * Returns the same NotifyDebugApiImpl on every call for this component; it is created on the
   * first call.
   */
  @Override
  public NotifyDebugApi getApi() {
    return notifyDebugApiImplProvider.get();
  }

  public static final class Builder {
    private ApplicationModule applicationModule;

    private ApiComponent apiComponent;

    private Builder() {}

    /**
     * A missing ApplicationModule gets a default instance. A missing ApiComponent has no default,
     * so build fails with IllegalStateException.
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

    /**
     * Null is rejected here, so a null argument fails at once rather than at build.
     */
    public Builder applicationModule(ApplicationModule applicationModule) {
      this.applicationModule = Preconditions.checkNotNull(applicationModule);
      return this;
    }

    public Builder apiComponent(ApiComponent apiComponent) {
      this.apiComponent = Preconditions.checkNotNull(apiComponent);
      return this;
    }
  }

  /**
   * Bridges ApiComponent.get into the graph. The value is fetched on each get, not when the
   * component is built.
   */
  static class ApiManagerProvider implements Provider<ApiManager> {
    private final ApiComponent apiComponent;

    ApiManagerProvider(ApiComponent apiComponent) {
      this.apiComponent = apiComponent;
    }

    /**
     * Throws NullPointerException if the ApiComponent returns null.
     */
    @Override
    public ApiManager get() {
      return Preconditions.checkNotNull(
          apiComponent.get(), "Cannot return null from a non-@Nullable component method");
    }
  }

  /**
   * Same pattern as ApiManagerProvider, for getLocation.
   */
  static class LocationProviderProvider implements Provider<LocationProvider> {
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

  /**
   * Same pattern as ApiManagerProvider, for getSimCardReader.
   */
  static class SimCardReaderProvider implements Provider<SimCardReader> {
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

  /**
   * Same pattern as ApiManagerProvider, for getBus.
   */
  static class MessageBusProvider implements Provider<MessageBus> {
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
