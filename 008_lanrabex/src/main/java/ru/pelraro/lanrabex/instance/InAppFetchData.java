/*
 * Holds the stored payload of an in-app update request: the instance secret, an optional user id,
 * and the in-app timestamps the client already has. InAppUpdateRequest turns it into JSON and
 * reads it back from JSON.
 */
package ru.pelraro.lanrabex.instance;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.List;

import ru.pelraro.notify.core.requests.RequestPersistentId;
import ru.pelraro.notify.core.utils.Gsonable;

public class InAppFetchData implements RequestPersistentId, Gsonable {
    final String userId;
    final String instanceSecret;
    final List<InAppUpdateRequest.InAppTimestamp> currentInApps;

    InAppFetchData(@NonNull String instanceSecret, @Nullable String userId,
                          @Nullable List<InAppUpdateRequest.InAppTimestamp> currentInApps) {
        this.userId = userId;
        this.instanceSecret = instanceSecret;
        this.currentInApps = currentInApps;
    }

    /**
     * The no-argument constructor leaves every field null; it serves building the object from
     * JSON.
     */
    private InAppFetchData() {
        userId = null;
        instanceSecret = null;
        currentInApps = null;
    }

    /**
     * Every instance returns this same id, whatever its fields hold.
     */
    public String getId() {
        return "inapp_fetch";
    }
}
