/*
 * Wraps the instance API request so its JSON answer comes back already typed as
 * InstanceApiResponse. All constructor dependencies pass straight to the superclass.
 * parseJsonAnswer hands off to parseInstanceResponse, which calls the superclass parser and casts
 * the result, so both entry points return the same object.
 */
package app.debug.net;

import androidx.annotation.NonNull;

import dagger.Lazy;

import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.api.NotifyResourceParams;
import ru.pelraro.lanrabex.requests.InstanceApiRequest;
import ru.pelraro.lanrabex.requests.response.InstanceApiResponse;
import ru.pelraro.notify.core.accounts.SimCardReader;
import ru.pelraro.notify.core.api.ApplicationModule;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.gcm.GcmRegistrar;
import ru.pelraro.notify.core.requests.response.ResponseBase;
import ru.pelraro.notify.core.storage.InstanceData;
import ru.pelraro.notify.core.storage.LocationProvider;

public class InstanceInfoRequest extends InstanceApiRequest {

    public InstanceInfoRequest(@NonNull
                               final NetworkManager networkManager,
                               @NonNull
                               final NotifyResourceParams resourceParams,
                               @NonNull
                               final InstanceData deviceInstance,
                               @NonNull
                               final Lazy<LocationProvider> locationProviderLazy,
                               @NonNull
                               final Lazy<SimCardReader> simCardReaderLzy,
                               @NonNull
                               final GcmRegistrar gcmRegistrar,
                               @NonNull
                               final NotifyApiSettings apiSettings,
                               @NonNull
                               final ApplicationModule.ApplicationStartConfig startConfig) {
        super(networkManager, resourceParams, deviceInstance, locationProviderLazy, simCardReaderLzy, gcmRegistrar, apiSettings, startConfig);
    }

    /**
     * Calls super explicitly, because calling the overridden parseJsonAnswer here would route back
     * through this method and recurse without end. The cast throws ClassCastException if the
     * parent returns some other response type.
     */
    public InstanceApiResponse parseInstanceResponse(String data) {
        return (InstanceApiResponse) super.parseJsonAnswer(data);
    }

    /**
     * Keeps the general parser entry point returning the typed result, so callers using either
     * method get the same object.
     */
    @Override
    public ResponseBase parseJsonAnswer(final String data) {
        return parseInstanceResponse(data);
    }
}
