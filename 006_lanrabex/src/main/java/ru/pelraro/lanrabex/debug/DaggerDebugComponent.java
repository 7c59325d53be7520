/*
 * Builds the object graph behind DebugApi: the constructor turns an application module and an
 * ApiComponent into providers, then hands ten of them to DebugApiFactory. Providers wrapped in
 * DoubleCheck build their value on first use and return that value afterwards. So the resource
 * params, stub registrar, no-op settings, stub instance data, network manager and debug API are
 * each shared for the life of one component. The ApiManager, location source, SIM reader and
 * message bus come from the ApiComponent through small adapter classes that ask it again on every
 * get. debugApi is the only entry point and returns the same DebugApiImpl on every call.
 */
package ru.pelraro.lanrabex.debug;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.api.NotifyResourceParams;
import ru.pelraro.lanrabex.api.NotifyResourceParamsFactory;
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

public final class DaggerDebugComponent implements DebugComponent {
    private ApplicationModule_ProvideContextFactory contextProvider;

    private Provider<ApiManager> apiManagerProvider;

    private Provider<NotifyResourceParams> resourceParamsProvider;

    private ApplicationModule_ProvideStartConfigFactory startConfigProvider;

    private Provider<LocationProvider> locationProvider;

    private Provider<SimCardReader> simCardReaderProvider;

    private Provider<StubGcmRegistrar> gcmRegistrarProvider;

    private Provider<NoOpApiSettings> apiSettingsProvider;

    private Provider<StubInstanceData> instanceDataProvider;

    private Provider<MessageBus> busProvider;

    private ApplicationModule_ProvideNotifyPolicyConfigFactory policyConfigProvider;

    private ApplicationModule_ProvideSocketFactoryProviderFactory socketFactoryProvider;

    private NetworkManagerImpl_Factory networkManagerFactory;

    private Provider<NetworkManager> networkManagerProvider;

    private Provider<DebugApiImpl> debugApiProvider;

    private DaggerDebugComponent(Builder builder) {
        // The context provider is assigned first because later factories capture it when they are
        // created; passing the field before assignment would hand them null.
        this.contextProvider = ApplicationModule_ProvideContextFactory.create(builder.module);
        this.apiManagerProvider = new ApiManagerProvider(builder.component);
        this.resourceParamsProvider =
                DoubleCheck.provider(NotifyResourceParamsFactory.create(contextProvider));
        this.startConfigProvider =
                ApplicationModule_ProvideStartConfigFactory.create(builder.module);
        this.locationProvider = new LocationSourceProvider(builder.component);
        this.simCardReaderProvider = new SimCardReaderProvider(builder.component);
        this.gcmRegistrarProvider =
                DoubleCheck.provider(StubGcmRegistrarFactory.create(contextProvider));
        this.apiSettingsProvider = DoubleCheck.provider(NoOpApiSettingsFactory.create());
        this.instanceDataProvider =
                DoubleCheck.provider(StubInstanceDataFactory.create(contextProvider));
        this.busProvider = new BusProvider(builder.component);
        this.policyConfigProvider =
                ApplicationModule_ProvideNotifyPolicyConfigFactory.create(builder.module);
        this.socketFactoryProvider =
                ApplicationModule_ProvideSocketFactoryProviderFactory.create(builder.module);
        this.networkManagerFactory =
                NetworkManagerImpl_Factory.create(
                        contextProvider,
                        busProvider,
                        policyConfigProvider,
                        socketFactoryProvider);
        // The factory is cast through the raw Provider type so DoubleCheck can wrap it as a
        // Provider<NetworkManager>; that memoized manager is the one passed to DebugApiFactory.
        this.networkManagerProvider = DoubleCheck.provider((Provider) networkManagerFactory);
        // The stub providers are typed by their concrete classes, and Java generics do not let a
        // Provider<StubGcmRegistrar> stand for a Provider<GcmRegistrar>, so each goes through a
        // raw cast; each stub class implements the matching interface.
        this.debugApiProvider =
                DoubleCheck.provider(
                        DebugApiFactory.create(
                                contextProvider,
                                apiManagerProvider,
                                resourceParamsProvider,
                                startConfigProvider,
                                locationProvider,
                                simCardReaderProvider,
                                (Provider<GcmRegistrar>) (Provider) gcmRegistrarProvider,
                                (Provider<NotifyApiSettings>) (Provider) apiSettingsProvider,
                                (Provider<InstanceData>) (Provider) instanceDataProvider,
                                networkManagerProvider));
    }

    /**
     * Package-visible route to the private constructor; the byte argument only tells the two
     * signatures apart and is ignored.
     */
    DaggerDebugComponent(Builder builder, byte unused) {
        this(builder);
    }

    @Override
    public DebugApi debugApi() {
        // The first call builds the DebugApiImpl along with all its eager dependencies; later
        // calls return that same instance.
        return debugApiProvider.get();
    }

    /**
     * Holds the two inputs that the component constructor reads directly, so both module and
     * component must be set before a component is built from this builder.
     */
    public static final class Builder {
        ApplicationModule module;

        ApiComponent component;

        private Builder() {}

        Builder(byte unused) {
            this();
        }
    }

    /**
     * Adapts ApiComponent.get to a Provider without caching: each get asks the component again,
     * and a null result makes Preconditions.checkNotNull throw a NullPointerException with the
     * given message.
     */
    static final class ApiManagerProvider implements Provider<ApiManager> {
        private final ApiComponent component;

        ApiManagerProvider(ApiComponent component) {
            this.component = component;
        }

        @Override
        public final ApiManager get() {
            return Preconditions.checkNotNull(component.get(), "Cannot return null from a non-@Nullable component method");
        }
    }

    /**
     * Same adapter pattern as ApiManagerProvider, over getLocation.
     */
    static final class LocationSourceProvider implements Provider<LocationProvider> {
        private final ApiComponent component;

        LocationSourceProvider(ApiComponent component) {
            this.component = component;
        }

        @Override
        public final LocationProvider get() {
            return Preconditions.checkNotNull(component.getLocation(), "Cannot return null from a non-@Nullable component method");
        }
    }

    /**
     * Same adapter pattern, over getSimCardReader.
     */
    static final class SimCardReaderProvider implements Provider<SimCardReader> {
        private final ApiComponent component;

        SimCardReaderProvider(ApiComponent component) {
            this.component = component;
        }

        @Override
        public final SimCardReader get() {
            return Preconditions.checkNotNull(component.getSimCardReader(), "Cannot return null from a non-@Nullable component method");
        }
    }

    /**
     * Same adapter pattern, over getBus.
     */
    static final class BusProvider implements Provider<MessageBus> {
        private final ApiComponent component;

        BusProvider(ApiComponent component) {
            this.component = component;
        }

        @Override
        public final MessageBus get() {
            return Preconditions.checkNotNull(component.getBus(), "Cannot return null from a non-@Nullable component method");
        }
    }
}
