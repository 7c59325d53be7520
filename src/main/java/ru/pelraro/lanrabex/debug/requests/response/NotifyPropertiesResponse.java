/*
 * Response to the properties request; isOk returns true without checking status or any other
 * field.
 */
package ru.pelraro.lanrabex.debug.requests.response;

import ru.pelraro.lanrabex.debug.requests.NotifyPropertiesRequest;
import ru.pelraro.lanrabex.requests.response.NotifyApiResponseBase;

public class NotifyPropertiesResponse extends NotifyApiResponseBase<NotifyPropertiesRequest> {

    private String status;

    @Override
    public boolean isOk() {
        return true;
    }
}
