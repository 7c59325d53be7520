/*
 * Response type bound to EventsApiRequest; it adds nothing to its base.
 */
package ru.pelraro.lanrabex.requests.response;

import ru.pelraro.lanrabex.requests.EventsApiRequest;

public class EventsApiResponse extends NotifyApiResponseBase<EventsApiRequest> {
}
