/*
 * Response for in-app requests. It adds inapp_messages, a nullable list of NotifyGcmMessage, to
 * the common status fields.
 */
package ru.pelraro.lanrabex.requests.response;

import androidx.annotation.Nullable;

import java.util.List;

import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.requests.NotifyInAppRequest;

public class NotifyInAppResponse extends NotifyApiResponseBase<NotifyInAppRequest> {

    @Nullable
    public List<NotifyGcmMessage> inapp_messages;
}
