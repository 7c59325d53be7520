/*
 * Marks its subclasses as signed API requests. isSignatureRequired is fixed at true. getSignature
 * passes three things to Utils.getSignature: the API path with a leading slash, the request
 * parameters, and a secret that each subclass must supply through getSecret. Path and parameters
 * come from NotifyApiRequestBase, so a subclass only has to provide the secret.
 */
package ru.pelraro.lanrabex.requests;

import androidx.annotation.NonNull;

import java.io.UnsupportedEncodingException;

import ru.pelraro.lanrabex.api.Utils;
import ru.pelraro.lanrabex.requests.response.NotifyApiResponseBase;
import ru.pelraro.notify.core.api.ApplicationModule;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.requests.ApiRequestParams;
import ru.pelraro.notify.core.requests.RequestPersistentId;
import ru.pelraro.notify.core.storage.InstanceData;

@SuppressWarnings({"WeakerAccess", "unused"})
public abstract class NotifySignatureRequest<T extends NotifyApiResponseBase<?>>
        extends NotifyApiRequestBase<T> {

    public NotifySignatureRequest(@NonNull final InstanceData data,
                                  @NonNull final NetworkManager network,
                                  @NonNull final ApplicationModule.ApplicationStartConfig appStartConfig,
                                  @NonNull final RequestPersistentId requestData) {
        super(data, network, appStartConfig, requestData);
    }

    @Override
    public boolean isSignatureRequired() {
        return true;
    }

    /**
     * Returns cabinet secret
     */
    @NonNull
    public abstract String getSecret();

    /**
     * Returns signature
     */
    @NonNull
    @Override
    public String getSignature(@NonNull final ApiRequestParams parameters) throws UnsupportedEncodingException {
        // The leading slash is added here, so getApiPath should return the path without one. For
        // example, "instance" is signed as "/instance". An UnsupportedEncodingException from Utils
        // propagates.
        return Utils.getSignature(String.format("/%s", this.getApiPath()),
                parameters, this.getSecret());
    }
}
