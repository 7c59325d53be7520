/*
 * Response type for a NotifyPropertiesRequest whose isOk reports success unconditionally, whatever
 * the response holds.
 */
package ru.pelraro.lanrabex.debug.requests.response;

import ru.pelraro.lanrabex.debug.requests.NotifyPropertiesRequest;
import ru.pelraro.lanrabex.response.StatusResponse;

public class NotifyPropertiesResponse extends StatusResponse<NotifyPropertiesRequest> {

    private String status;

    @Override
    public boolean isOk() {
        return true;
    }
}
