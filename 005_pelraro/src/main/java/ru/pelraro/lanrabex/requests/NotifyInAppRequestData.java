/*
 * Holds what an in-app fetch needs: the instance secret, the last user id and the client's current
 * in-app timestamps. It also serves as that request's persistent id. getId returns the fixed
 * inapp_fetch string, so every instance reports the same id.
 */
package ru.pelraro.lanrabex.requests;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

import ru.pelraro.notify.core.requests.RequestPersistentId;
import ru.pelraro.notify.core.utils.Gsonable;

public class NotifyInAppRequestData implements RequestPersistentId, Gsonable {
    /**
     * Package-private so NotifyInAppRequest can read it directly; it may be empty or null, and
     * either then sends no user_id.
     */
    final String lastUserId;
    final String instanceSecret;
    final List<NotifyInAppRequest.InAppTimestamp> currentInApps;

    public static final String ID = "inapp_fetch";

    @Override
    public String getId() {
        return ID;
    }

    NotifyInAppRequestData(@NonNull String instanceSecret,
                           @Nullable String lastUserId,
                           @Nullable List<NotifyInAppRequest.InAppTimestamp> currentInApps) {
        this.lastUserId = lastUserId;
        this.instanceSecret = instanceSecret;
        this.currentInApps = currentInApps;
    }

    private NotifyInAppRequestData() {
        this.lastUserId = null;
        this.instanceSecret = null;
        this.currentInApps = null;
    }
}
