/*
 * Response that carries fetched content as an InputStream. isOk depends only on whether a stream
 * was set.
 */
package ru.pelraro.lanrabex.requests.response;

import java.io.InputStream;

import ru.pelraro.lanrabex.requests.ContentApiRequest;
import ru.pelraro.notify.core.requests.response.ResponseBase;

/**
 * Content api response class
 */
@SuppressWarnings("unused")
public class ContentApiResponse extends ResponseBase<ContentApiRequest> {

    public InputStream content;

    @Override
    public boolean isOk() {
        return this.content != null;
    }
}
