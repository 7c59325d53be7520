/*
 * Response for the properties request; isOk always reports success, so any parsed answer counts as
 * accepted.
 */
package ru.pelraro.lanrabex.debug.requests.response;

import ru.pelraro.lanrabex.requests.NotifyPropertiesApiRequest;
import ru.pelraro.lanrabex.requests.response.NotifyApiResponseBase;

public class NotifyPropertiesResponse extends NotifyApiResponseBase<NotifyPropertiesApiRequest> {

    @Override
    public boolean isOk() {
        return true;
    }
}
