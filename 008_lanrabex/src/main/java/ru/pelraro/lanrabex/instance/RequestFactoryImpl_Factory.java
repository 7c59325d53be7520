/*
 * Builds RequestFactoryImpl instances for dagger from one Provider per constructor argument.
 * ResourceParams and ApplicationStartConfig are resolved right away in get(). The other eight
 * providers are wrapped with DoubleCheck.lazy, so each dependency is fetched only when the factory
 * first uses it. Instances of this class come only from the static create method.
 */
package ru.pelraro.lanrabex.instance;

import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

import ru.pelraro.lanrabex.api.EventManager;
import ru.pelraro.lanrabex.api.SettingsPlugin;
import ru.pelraro.lanrabex.api.ResourceParams;
import ru.pelraro.lanrabex.storage.ContentStorage;
import ru.pelraro.notify.core.accounts.SimCardReader;
import ru.pelraro.notify.core.api.ApplicationModule.ApplicationStartConfig;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.gcm.GcmRegistrar;
import ru.pelraro.notify.core.storage.InstanceData;
import ru.pelraro.notify.core.storage.LocationProvider;

/**
 * Each get() call builds a new RequestFactoryImpl with its own set of Lazy wrappers.
 */
public final class RequestFactoryImpl_Factory implements Factory<RequestFactoryImpl> {
    private final Provider<ResourceParams> serviceSettingsProvider;
    private final Provider<InstanceData> instanceDataProvider;
    private final Provider<LocationProvider> locationProviderProvider;
    private final Provider<GcmRegistrar> gcmRegistrarProvider;
    private final Provider<SettingsPlugin> apiCredentialsProvider;
    private final Provider<EventManager> eventManagerProvider;
    private final Provider<ContentStorage> notifyStorageProvider;
    private final Provider<SimCardReader> simCardReaderProvider;
    private final Provider<NetworkManager> networkManagerProvider;
    private final Provider<ApplicationStartConfig> startConfigProvider;

    /**
     * The constructor is private, so create() is the only way to obtain an instance.
     */
    private RequestFactoryImpl_Factory(
            Provider<ResourceParams> serviceSettingsProvider,
            Provider<InstanceData> instanceDataProvider,
            Provider<LocationProvider> locationProviderProvider,
            Provider<GcmRegistrar> gcmRegistrarProvider,
            Provider<SettingsPlugin> apiCredentialsProvider,
            Provider<EventManager> eventManagerProvider,
            Provider<ContentStorage> notifyStorageProvider,
            Provider<SimCardReader> simCardReaderProvider,
            Provider<NetworkManager> networkManagerProvider,
            Provider<ApplicationStartConfig> startConfigProvider) {
        this.serviceSettingsProvider = serviceSettingsProvider;
        this.instanceDataProvider = instanceDataProvider;
        this.locationProviderProvider = locationProviderProvider;
        this.gcmRegistrarProvider = gcmRegistrarProvider;
        this.apiCredentialsProvider = apiCredentialsProvider;
        this.eventManagerProvider = eventManagerProvider;
        this.notifyStorageProvider = notifyStorageProvider;
        this.simCardReaderProvider = simCardReaderProvider;
        this.networkManagerProvider = networkManagerProvider;
        this.startConfigProvider = startConfigProvider;
    }

    /**
     * The arguments are passed on in the same order, and that order must match the constructor's
     * parameter list.
     */
    public static RequestFactoryImpl_Factory create(
            Provider<ResourceParams> serviceSettingsProvider,
            Provider<InstanceData> instanceDataProvider,
            Provider<LocationProvider> locationProviderProvider,
            Provider<GcmRegistrar> gcmRegistrarProvider,
            Provider<SettingsPlugin> apiCredentialsProvider,
            Provider<EventManager> eventManagerProvider,
            Provider<ContentStorage> notifyStorageProvider,
            Provider<SimCardReader> simCardReaderProvider,
            Provider<NetworkManager> networkManagerProvider,
            Provider<ApplicationStartConfig> startConfigProvider) {
        return new RequestFactoryImpl_Factory(serviceSettingsProvider, instanceDataProvider,
                locationProviderProvider, gcmRegistrarProvider, apiCredentialsProvider,
                eventManagerProvider, notifyStorageProvider, simCardReaderProvider,
                networkManagerProvider, startConfigProvider);
    }

    @Override
    public RequestFactoryImpl get() {
        // serviceSettings and startConfig are resolved here, at construction time, rather than on
        // first use.
        return new RequestFactoryImpl(serviceSettingsProvider.get(),
                DoubleCheck.lazy(instanceDataProvider),
                DoubleCheck.lazy(locationProviderProvider),
                DoubleCheck.lazy(gcmRegistrarProvider),
                DoubleCheck.lazy(apiCredentialsProvider),
                DoubleCheck.lazy(eventManagerProvider),
                DoubleCheck.lazy(notifyStorageProvider),
                DoubleCheck.lazy(simCardReaderProvider),
                DoubleCheck.lazy(networkManagerProvider),
                startConfigProvider.get());
    }
}
