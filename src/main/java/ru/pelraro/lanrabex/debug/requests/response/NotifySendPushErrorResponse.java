/*
 * Error response for the send-push request, with isOk fixed to false. toString prints the nested
 * status and detail status, so the status field must be filled in before toString is called.
 */
package ru.pelraro.lanrabex.debug.requests.response;

import androidx.annotation.NonNull;

import app.debug.net.SendPushRequest;

import ru.pelraro.lanrabex.requests.response.NotifyApiResponseBase;
import ru.pelraro.notify.core.requests.response.ResponseBase;
import ru.pelraro.notify.core.utils.Gsonable;

public class NotifySendPushErrorResponse extends ResponseBase<SendPushRequest> {

    /**
     * Mirrors the nested status object, holding a status and a detail status.
     */
    private static final class Status implements Gsonable {
        private NotifyApiResponseBase.Status status;
        private NotifyApiResponseBase.DetailStatus detail_status;
    }

    private Status status;

    @Override
    public boolean isOk() {
        return false;
    }

    @NonNull
    @Override
    public String toString() {
        return String.format("Status: %s, Detail: %s",
                status.status,
                status.detail_status);
    }
}
