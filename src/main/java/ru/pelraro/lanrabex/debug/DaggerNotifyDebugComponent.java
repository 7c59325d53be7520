/*
 * Dagger component implementation of NotifyDebugComponent that builds a NotifyDebugApi. A Builder
 * collects an ApplicationModule, which defaults to a new one, and a mandatory ApiComponent. build
 * passes both to the private constructor, which runs initialize once to link all providers.
 * initialize creates the providers in dependency order and adapts four ApiComponent methods
 * through small Provider wrappers. It wraps the resource params, debug GCM registrar, debug
 * settings, instance data, network manager and the API itself in DoubleCheck.provider, so each is
 * built once per component. getApi then returns that single NotifyDebugApi instance on every call.
 */
package ru.pelraro.lanrabex.debug;

import android.content.Context;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import app.common.AppInstanceData;

import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.api.NotifyResourceParams;
import ru.pelraro.notify.core.accounts.SimCardReader;
import ru.pelraro.notify.core.api.ApiComponent;
import ru.pelraro.notify.core.api.ApiManager;
import ru.pelraro.notify.core.api.ApplicationModule;
import ru.pelraro.notify.core.api.ApplicationModule_ProvideContextFactory;
import ru.pelraro.notify.core.api.ApplicationModule_ProvideNotifyResourceParamsFactory;
import ru.pelraro.notify.core.api.ApplicationModule_ProvideNotifyPolicyConfigFactory;
import ru.pelraro.notify.core.api.ApplicationModule_ProvideSocketFactoryProviderFactory;
import ru.pelraro.notify.core.api.ApplicationModule_ProvideStartConfigFactory;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.api.NetworkManagerImpl;
import ru.pelraro.notify.core.api.NetworkManagerImpl_Factory;
import ru.pelraro.notify.core.gcm.GcmRegistrar;
import ru.pelraro.notify.core.storage.InstanceData;
import ru.pelraro.notify.core.storage.LocationProvider;
import ru.pelraro.notify.core.utils.SocketFactoryProvider;
import ru.pelraro.notify.core.utils.components.MessageBus;

public final class DaggerNotifyDebugComponent implements NotifyDebugComponent {
    private Provider<Context> provideContextProvider;

    private Provider<ApiManager> getProvider;

    private Provider<NotifyResourceParams> notifyResourceParamsProvider;

    private Provider<ApplicationModule.ApplicationStartConfig> provideStartConfigProvider;

    private Provider<LocationProvider> getLocationProvider;

    private Provider<SimCardReader> getSimCardReaderProvider;

    private Provider<NotifyDebugRandomGcmRegistrarImpl> notifyDebugRandomGcmRegistrarImplProvider;

    private Provider<NotifyDebugApiSettingsImpl> notifyDebugApiSettingsImplProvider;

    /**
     * Yields an AppInstanceData built from the context, which reaches the debug API as its
     * InstanceData.
     */
    private Provider<AppInstanceData> notifyDebugInstanceDataImplProvider;

    private Provider<MessageBus> getBusProvider;

    private Provider<ApplicationModule.NetworkPolicyConfig> provideNotifyPolicyConfigProvider;

    private Provider<SocketFactoryProvider> provideSocketFactoryProvider;

    private Provider<NetworkManagerImpl> networkManagerImplProvider;

    private Provider<NetworkManager> provideNetworkManagerProvider;

    private Provider<NotifyDebugApiImpl> notifyDebugApiImplProvider;

    /**
     * Fluent builder whose setters reject null immediately through checkNotNull. The setters may
     * be called in any order before build.
     */
    public static final class Builder {
        private ApiComponent apiComponent;

        private ApplicationModule applicationModule;

        private Builder() {
        }

        public final Builder applicationModule(ApplicationModule applicationModule2) {
            this.applicationModule = (ApplicationModule) Preconditions.checkNotNull(applicationModule2);
            return this;
        }

        public final Builder apiComponent(ApiComponent apiComponent2) {
            this.apiComponent = (ApiComponent) Preconditions.checkNotNull(apiComponent2);
            return this;
        }

        public final NotifyDebugComponent build() {
            // Only the ApiComponent is mandatory: checkBuilderRequirement throws
            // IllegalStateException if it was never set. A missing ApplicationModule is replaced
            // by a default-constructed one.
            if (this.applicationModule == null) {
                this.applicationModule = new ApplicationModule();
            }
            Preconditions.checkBuilderRequirement(this.apiComponent, ApiComponent.class);
            return new DaggerNotifyDebugComponent(this.applicationModule, this.apiComponent);
        }
    }

    /**
     * Order matters here because each create call receives a field's current value. A field must
     * be assigned before any later line passes it on, or that factory would get null. Unwrapped
     * module factories, such as those for context and start config, call the module on every get.
     * Fields wrapped in DoubleCheck.provider cache their first result for the component's
     * lifetime.
     */
    private void initialize(ApplicationModule applicationModuleBuilder, ApiComponent apiComponentBuilder) {
        this.provideContextProvider = ApplicationModule_ProvideContextFactory.create(applicationModuleBuilder);
        this.getProvider = new ru_pelraro_notify_core_api_ApiComponent_get(apiComponentBuilder);
        this.notifyResourceParamsProvider = DoubleCheck.provider(ApplicationModule_ProvideNotifyResourceParamsFactory.create(applicationModuleBuilder));
        this.provideStartConfigProvider = ApplicationModule_ProvideStartConfigFactory.create(applicationModuleBuilder);
        this.getLocationProvider = new ru_pelraro_notify_core_api_ApiComponent_getLocation(apiComponentBuilder);
        this.getSimCardReaderProvider = new ru_pelraro_notify_core_api_ApiComponent_getSimCardReader(apiComponentBuilder);
        this.notifyDebugRandomGcmRegistrarImplProvider = DoubleCheck.provider(NotifyDebugRandomGcmRegistrarImpl_Factory.create(this.provideContextProvider));
        this.notifyDebugApiSettingsImplProvider = DoubleCheck.provider(NotifyDebugApiSettingsImpl_Factory.create());
        // The lambda reads provideContextProvider when first invoked, not at this line.
        // DoubleCheck makes that happen only once, so the AppInstanceData is created on demand and
        // then shared.
        this.notifyDebugInstanceDataImplProvider = DoubleCheck.provider(() -> new AppInstanceData(this.provideContextProvider.get()));
        this.getBusProvider = new ru_pelraro_notify_core_api_ApiComponent_getBus(apiComponentBuilder);
        this.provideNotifyPolicyConfigProvider = ApplicationModule_ProvideNotifyPolicyConfigFactory.create(applicationModuleBuilder);
        this.provideSocketFactoryProvider = ApplicationModule_ProvideSocketFactoryProviderFactory.create(applicationModuleBuilder);
        // NetworkManagerImpl itself is unscoped. The next line wraps it so the NetworkManager
        // binding yields one shared instance.
        this.networkManagerImplProvider = NetworkManagerImpl_Factory.create(this.provideContextProvider, this.getBusProvider, this.provideNotifyPolicyConfigProvider, this.provideSocketFactoryProvider);
        this.provideNetworkManagerProvider = DoubleCheck.provider((Provider) this.networkManagerImplProvider);
        // The raw casts reinterpret the debug registrar, settings and instance-data providers as
        // their interface types. These casts are unchecked, so a type mismatch would only surface
        // as a ClassCastException when the value is used. Argument order follows
        // NotifyDebugApiImpl_Factory.create.
        this.notifyDebugApiImplProvider = DoubleCheck.provider(NotifyDebugApiImpl_Factory.create(this.provideContextProvider, this.getProvider, this.notifyResourceParamsProvider, this.provideStartConfigProvider, this.getLocationProvider, this.getSimCardReaderProvider, (Provider<GcmRegistrar>) (Provider) this.notifyDebugRandomGcmRegistrarImplProvider, (Provider<NotifyApiSettings>) (Provider) this.notifyDebugApiSettingsImplProvider, (Provider<InstanceData>) (Provider) this.notifyDebugInstanceDataImplProvider, this.provideNetworkManagerProvider));
    }

    @Override
    public final NotifyDebugApi getApi() {
        // Returns the same instance every time because the provider is DoubleCheck-scoped; the
        // first call builds it.
        return (NotifyDebugApi) this.notifyDebugApiImplProvider.get();
    }

    /**
     * Private, so the only route in is builder().build(), which has already checked that the
     * ApiComponent was set.
     */
    private DaggerNotifyDebugComponent(ApplicationModule applicationModule, ApiComponent apiComponent) {
        initialize(applicationModule, apiComponent);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Adapts ApiComponent.get into a Provider. Each get calls through to the component without
     * caching, and checkNotNull throws NullPointerException with the given message if the
     * component returns null.
     */
    static class ru_pelraro_notify_core_api_ApiComponent_get implements Provider<ApiManager> {
        private final ApiComponent apiComponent;

        ru_pelraro_notify_core_api_ApiComponent_get(ApiComponent apiComponent2) {
            this.apiComponent = apiComponent2;
        }

        @Override
        public ApiManager get() {
            return (ApiManager) Preconditions.checkNotNull(this.apiComponent.get(), "Cannot return null from a non-@Nullable component method");
        }
    }

    /**
     * Same pattern for getLocation: it delegates on every call and rejects a null result.
     */
    static class ru_pelraro_notify_core_api_ApiComponent_getLocation implements Provider<LocationProvider> {
        private final ApiComponent apiComponent;

        ru_pelraro_notify_core_api_ApiComponent_getLocation(ApiComponent apiComponent2) {
            this.apiComponent = apiComponent2;
        }

        @Override
        public LocationProvider get() {
            return (LocationProvider) Preconditions.checkNotNull(this.apiComponent.getLocation(), "Cannot return null from a non-@Nullable component method");
        }
    }

    /**
     * Same pattern for getSimCardReader: it delegates on every call and rejects a null result.
     */
    static class ru_pelraro_notify_core_api_ApiComponent_getSimCardReader implements Provider<SimCardReader> {
        private final ApiComponent apiComponent;

        ru_pelraro_notify_core_api_ApiComponent_getSimCardReader(ApiComponent apiComponent2) {
            this.apiComponent = apiComponent2;
        }

        @Override
        public SimCardReader get() {
            return (SimCardReader) Preconditions.checkNotNull(this.apiComponent.getSimCardReader(), "Cannot return null from a non-@Nullable component method");
        }
    }

    /**
     * Same pattern for getBus. Its result feeds NetworkManagerImpl_Factory, so a null bus fails
     * when the network manager is first built.
     */
    static class ru_pelraro_notify_core_api_ApiComponent_getBus implements Provider<MessageBus> {
        private final ApiComponent apiComponent;

        ru_pelraro_notify_core_api_ApiComponent_getBus(ApiComponent apiComponent2) {
            this.apiComponent = apiComponent2;
        }

        @Override
        public MessageBus get() {
            return (MessageBus) Preconditions.checkNotNull(this.apiComponent.getBus(), "Cannot return null from a non-@Nullable component method");
        }
    }
}
