package ru.pelraro.lanrabex.requests;

import androidx.annotation.Nullable;

import java.util.List;

import ru.pelraro.notify.core.requests.RequestPersistentId;
import ru.pelraro.notify.core.utils.Gsonable;

/**
 * Persisted state of a signed request: the signing secret, the user and the items the client
 * already holds. Subclasses give the persistent id.
 */
public abstract class NotifySignatureRequestData implements Gsonable, RequestPersistentId {

    public final String instanceSecret;
    public final String lastUserId;
    public final String signatureKey;
    public final List<?> items;

    public NotifySignatureRequestData(@Nullable String instanceSecret,
                                      @Nullable String lastUserId,
                                      @Nullable String signatureKey,
                                      @Nullable List<?> items) {
        this.instanceSecret = instanceSecret;
        this.lastUserId = lastUserId;
        this.signatureKey = signatureKey;
        this.items = items;
    }
}
