/*
 * Stand-in for the Huawei HMS SDK, which no registry here serves: only the members that
 * ru.pelraro.lanrabex calls. A device without HMS Core is what it stands for.
 */
package com.huawei.hms.common;

public class ApiException extends Exception {
    private final int statusCode;

    public ApiException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
