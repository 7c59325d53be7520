/*
 * Subclasses InstanceRequest without adding behaviour: each of its two constructors passes every
 * argument straight to the matching superclass constructor. The first takes a GcmRegistrar, while
 * the second takes RequestSerializedData in its place. Callers pick the constructor by which of
 * these two they hold; everything the request does comes from InstanceRequest.
 */
package ru.pelraro.lanrabex.debug.requests;

import android.support.annotation.NonNull;

import dagger.Lazy;

import ru.pelraro.lanrabex.api.ResourceParams;
import ru.pelraro.lanrabex.api.SettingsPlugin;
import ru.pelraro.lanrabex.instance.InstanceRequest;
import ru.pelraro.notify.core.accounts.SimCardReader;
import ru.pelraro.notify.core.api.ApplicationModule;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.gcm.GcmRegistrar;
import ru.pelraro.notify.core.requests.RequestSerializedData;
import ru.pelraro.notify.core.storage.InstanceData;
import ru.pelraro.notify.core.storage.LocationProvider;

public class DebugInstanceApiRequest extends InstanceRequest {
    /**
     * Location provider and SIM card reader arrive as Dagger Lazy wrappers, and Dagger's Lazy
     * creates the wrapped instance only on its first get() call, wherever that call is made.
     */
    public DebugInstanceApiRequest(@NonNull NetworkManager networkManager,
                                   @NonNull ResourceParams resourceParams,
                                   @NonNull InstanceData instanceData,
                                   @NonNull Lazy<LocationProvider> locationProviderLazy,
                                   @NonNull Lazy<SimCardReader> simCardReaderLazy,
                                   @NonNull GcmRegistrar gcmRegistrar,
                                   @NonNull SettingsPlugin settingsPlugin,
                                   @NonNull ApplicationModule.ApplicationStartConfig applicationStartConfig) {
        super(networkManager, resourceParams, instanceData, locationProviderLazy,
                simCardReaderLazy, gcmRegistrar, settingsPlugin, applicationStartConfig);
    }

    /**
     * Takes no GcmRegistrar; the serialized data goes to the superclass as the last argument,
     * after the start config.
     */
    public DebugInstanceApiRequest(@NonNull NetworkManager networkManager,
                                   @NonNull ResourceParams resourceParams,
                                   @NonNull InstanceData instanceData,
                                   @NonNull Lazy<LocationProvider> locationProviderLazy,
                                   @NonNull Lazy<SimCardReader> simCardReaderLazy,
                                   @NonNull SettingsPlugin settingsPlugin,
                                   @NonNull ApplicationModule.ApplicationStartConfig applicationStartConfig,
                                   @NonNull RequestSerializedData serializedData) {
        super(networkManager, resourceParams, instanceData, locationProviderLazy,
                simCardReaderLazy, settingsPlugin, applicationStartConfig, serializedData);
    }
}
