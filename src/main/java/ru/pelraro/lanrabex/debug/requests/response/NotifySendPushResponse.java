/*
 * Success response for the send-push request, with isOk always true.
 */
package ru.pelraro.lanrabex.debug.requests.response;

import app.debug.net.SendPushRequest;

import ru.pelraro.lanrabex.requests.response.NotifyApiResponseBase;

public class NotifySendPushResponse extends NotifyApiResponseBase<SendPushRequest> {

    @Override
    public boolean isOk() {
        return true;
    }
}
