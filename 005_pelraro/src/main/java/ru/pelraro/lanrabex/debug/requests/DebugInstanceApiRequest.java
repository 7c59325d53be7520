/*
 * Gives the debug package its own instance-request type while keeping every behaviour of
 * InstanceApiRequest. It adds no fields or overrides. Each of its two constructors forwards its
 * arguments unchanged, in the same order, to the matching base constructor. Callers pick a
 * constructor by what they hold: already serialized request data, or a push registrar.
 */
package ru.pelraro.lanrabex.debug.requests;

import androidx.annotation.NonNull;

import dagger.Lazy;

import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.api.NotifyResourceParams;
import ru.pelraro.lanrabex.requests.InstanceApiRequest;
import ru.pelraro.notify.core.accounts.SimCardReader;
import ru.pelraro.notify.core.api.ApplicationModule;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.gcm.GcmRegistrar;
import ru.pelraro.notify.core.requests.RequestSerializedData;
import ru.pelraro.notify.core.storage.InstanceData;
import ru.pelraro.notify.core.storage.LocationProvider;

public class DebugInstanceApiRequest extends InstanceApiRequest {

    /**
     * Form for a request built from existing RequestSerializedData, with no push registrar
     * argument.
     */
    public DebugInstanceApiRequest(@NonNull final NetworkManager networkManager,
                                   @NonNull final NotifyResourceParams customParams,
                                   @NonNull final InstanceData instanceData,
                                   @NonNull final Lazy<LocationProvider> locationProvider,
                                   @NonNull final Lazy<SimCardReader> simCardReader,
                                   @NonNull final NotifyApiSettings api,
                                   @NonNull final ApplicationModule.ApplicationStartConfig config,
                                   @NonNull final RequestSerializedData serializedData) {
        // The location and SIM readers are handed on as Lazy wrappers without calling get, so
        // neither is resolved here.
        super(networkManager, customParams, instanceData, locationProvider, simCardReader, api, config, serializedData);
    }

    /**
     * Form that takes a GcmRegistrar in place of serialized data; api and config follow it, as in
     * the base signature.
     */
    public DebugInstanceApiRequest(@NonNull final NetworkManager networkManager,
                                   @NonNull final NotifyResourceParams customParams,
                                   @NonNull final InstanceData instanceData,
                                   @NonNull final Lazy<LocationProvider> locationProvider,
                                   @NonNull final Lazy<SimCardReader> simCardReader,
                                   @NonNull final GcmRegistrar pushRegistrar,
                                   @NonNull final NotifyApiSettings api,
                                   @NonNull final ApplicationModule.ApplicationStartConfig config) {
        super(networkManager, customParams, instanceData, locationProvider, simCardReader, pushRegistrar, api, config);
    }
}
