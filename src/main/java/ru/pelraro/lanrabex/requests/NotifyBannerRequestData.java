/*
 * Serializable data for a banner fetch: the secret and last user id used for the request
 * parameters, and the banners sent in the body.
 */
package ru.pelraro.lanrabex.requests;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

import ru.pelraro.notify.core.requests.RequestPersistentId;
import ru.pelraro.notify.core.utils.Gsonable;

public class NotifyBannerRequestData implements Gsonable, RequestPersistentId {

    public final String lastUserId;
    public final String instanceSecret;
    public final List<RequestTimestamp> currentBanners;

    @Override
    public String getId() {
        // The id is the same constant for every banner fetch, whatever the fields hold.
        return "banner_fetch";
    }

    public NotifyBannerRequestData(@NonNull String secret,
                                   @Nullable String lastUserId,
                                   @Nullable List<RequestTimestamp> currentBanners) {
        this.lastUserId = lastUserId;
        this.instanceSecret = secret;
        this.currentBanners = currentBanners;
    }

    /**
     * No-arg constructor for JSON parsing; the fields start null and are filled from the stored
     * JSON.
     */
    @SuppressWarnings("unused")
    private NotifyBannerRequestData() {
        instanceSecret = null;
        lastUserId = null;
        currentBanners = null;
    }
}
