/*
 * Response to a content request that counts as successful once a content stream has been set,
 * whatever that stream holds.
 */
package ru.pelraro.lanrabex.requests.response;

import java.io.InputStream;

import ru.pelraro.lanrabex.requests.ContentApiRequest;
import ru.pelraro.notify.core.requests.response.ResponseBase;

public class ContentApiResponse extends ResponseBase<ContentApiRequest> {

    public InputStream content;

    @Override
    public boolean isOk() {
        return (content != null);
    }
}
