/*
 * Adds no behaviour to the instance request; it only exposes the two parent constructors under a
 * separate type. The two differ in one argument: one takes a GcmRegistrar, the other takes
 * RequestSerializedData, and both pass their arguments straight through unchanged.
 */
package ru.pelraro.lanrabex.requests;

import android.support.annotation.NonNull;

import dagger.Lazy;

import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.api.NotifyResourceParams;
import ru.pelraro.notify.core.accounts.SimCardReader;
import ru.pelraro.notify.core.api.ApplicationModule;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.gcm.GcmRegistrar;
import ru.pelraro.notify.core.requests.RequestSerializedData;
import ru.pelraro.notify.core.storage.InstanceData;
import ru.pelraro.notify.core.storage.LocationProvider;

public class DebugInstanceApiRequest extends InstanceApiRequest {
    /**
     * Forwards every argument, including the registrar, to the matching parent constructor in the
     * same order.
     */
    public DebugInstanceApiRequest(@NonNull final NetworkManager networkManager,
                                   @NonNull final NotifyResourceParams resourceParams,
                                   @NonNull final InstanceData instanceData,
                                   @NonNull final Lazy<LocationProvider> locationProviderLazy,
                                   @NonNull final Lazy<SimCardReader> simCardReaderLazy,
                                   @NonNull final GcmRegistrar gcmRegistrar,
                                   @NonNull final NotifyApiSettings settings,
                                   @NonNull final ApplicationModule.ApplicationStartConfig appConfig) {
        super(networkManager, resourceParams, instanceData, locationProviderLazy, simCardReaderLazy, gcmRegistrar, settings, appConfig);
    }

    /**
     * Takes RequestSerializedData in place of the GcmRegistrar; the remaining arguments are passed
     * on as given.
     */
    public DebugInstanceApiRequest(@NonNull final NetworkManager networkManager,
                                   @NonNull final NotifyResourceParams resourceParams,
                                   @NonNull final InstanceData instanceData,
                                   @NonNull final Lazy<LocationProvider> locationProviderLazy,
                                   @NonNull final Lazy<SimCardReader> simCardReaderLazy,
                                   @NonNull final NotifyApiSettings settings,
                                   @NonNull final ApplicationModule.ApplicationStartConfig appConfig,
                                   @NonNull final RequestSerializedData serializedData) {
        super(networkManager, resourceParams, instanceData, locationProviderLazy, simCardReaderLazy, settings, appConfig, serializedData);
    }
}
