/*
 * Serializable data for an in-app fetch: the secret and last user id used for the request
 * parameters, and the in-apps sent in the body.
 */
package ru.pelraro.lanrabex.requests;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

import ru.pelraro.notify.core.requests.RequestPersistentId;
import ru.pelraro.notify.core.utils.Gsonable;

public class NotifyInAppRequestData  implements Gsonable, RequestPersistentId {

    public final String lastUserId;
    public final String instanceSecret;
    public final List<RequestTimestamp> currentInApps;

    @Override
    public String getId() {
        // The id is the same constant for every in-app fetch, whatever the fields hold.
        return "inapp_fetch";
    }

    public NotifyInAppRequestData(@NonNull String secret,
                                  @Nullable String lastUserId,
                                  @Nullable List<RequestTimestamp> currentInApps) {
        this.lastUserId = lastUserId;
        this.instanceSecret = secret;
        this.currentInApps = currentInApps;
    }

    /**
     * No-arg constructor for JSON parsing; the fields start null and are filled from the stored
     * JSON.
     */
    @SuppressWarnings("unused")
    private NotifyInAppRequestData() {
        instanceSecret = null;
        lastUserId = null;
        currentInApps = null;
    }
}
