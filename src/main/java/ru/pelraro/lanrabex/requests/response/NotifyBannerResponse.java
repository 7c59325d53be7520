/*
 * Response for banner requests. It adds banner_messages, a nullable list of NotifyGcmMessage, to
 * the common status fields.
 */
package ru.pelraro.lanrabex.requests.response;

import androidx.annotation.Nullable;

import java.util.List;

import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.requests.NotifyBannerRequest;

public class NotifyBannerResponse extends NotifyApiResponseBase<NotifyBannerRequest> {

    @Nullable
    public List<NotifyGcmMessage> banner_messages;
}
