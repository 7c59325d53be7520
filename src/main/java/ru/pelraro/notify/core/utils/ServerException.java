/*
 * Checked exception that carries a numeric response status code, which also forms its message.
 */
package ru.pelraro.notify.core.utils;

public class ServerException extends Exception {
    private final int statusCode;

    public ServerException(int anStatusCode) {
        super("response code is " + anStatusCode);
        statusCode = anStatusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
