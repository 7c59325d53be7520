package ru.pelraro.lanrabex.response;

import java.io.InputStream;

import ru.pelraro.lanrabex.instance.ContentRequest;
import ru.pelraro.notify.core.requests.response.ResponseBase;

public final class StreamResponse extends ResponseBase<ContentRequest> {

    /**
     * Содержимое ответа.
     */
    public InputStream stream;

    /**
     * Success means only that a stream was set; its content is not checked.
     */
    @Override
    public boolean isOk() {
        return stream != null;
    }
}
