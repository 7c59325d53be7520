/*
 * Holds the data for a debug send-push request, on top of the signature request base. It carries
 * instance id, message id, application name and an optional user id. The constructor passes id and
 * userId up to the base, and getId always returns null whatever id was given.
 */
package ru.pelraro.lanrabex.debug.push;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collections;

import ru.pelraro.lanrabex.requests.NotifySignatureRequestData;

public class SendPushRequestData extends NotifySignatureRequestData {

    @NonNull
    private final String instanceId;
    @NonNull
    private final String messageId;
    @NonNull
    private final String applicationName;
    @Nullable
    private final String userId;

    public SendPushRequestData(@NonNull String instanceId, @NonNull String messageId, @NonNull String applicationName, @Nullable String id, @Nullable String userId) {
        // The base gets a null third argument and an empty list.
        super(id, userId, null, Collections.emptyList());
        this.instanceId = instanceId;
        this.messageId = messageId;
        this.applicationName = applicationName;
        this.userId = userId;
    }

    @NonNull
    public String getInstanceId() {
        return instanceId;
    }

    @NonNull
    public String getMessageId() {
        return messageId;
    }

    @NonNull
    public String getApplicationName() {
        return applicationName;
    }

    /**
     * Ignores the id given to the constructor.
     */
    @Override
    public String getId() {
        return null;
    }

    @Nullable
    public String getUserId() {
        return userId;
    }
}
