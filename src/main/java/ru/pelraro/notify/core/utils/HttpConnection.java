package ru.pelraro.notify.core.utils;

import androidx.annotation.NonNull;

import java.io.IOException;

public interface HttpConnection {

    enum Method {
        GET,
        POST,
        PUT
    }

    /**
     * Performs the request and returns the response body. A status outside 2xx is a
     * ServerException carrying the status code.
     */
    @NonNull
    String getResponseAsString() throws IOException, ServerException;

    /**
     * As getResponseAsString, for a body that is not text.
     */
    @NonNull
    byte[] getResponseAsBytes() throws IOException, ServerException;
}
