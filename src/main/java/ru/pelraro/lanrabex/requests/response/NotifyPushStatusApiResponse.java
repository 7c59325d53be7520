package ru.pelraro.lanrabex.requests.response;

import ru.pelraro.lanrabex.requests.NotifyPushStatusApiRequest;

/**
 * Updates push status api response
 */
public class NotifyPushStatusApiResponse
        extends NotifyApiResponseBase<NotifyPushStatusApiRequest> {
}
