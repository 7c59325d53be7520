/*
 * Stand-in for the Huawei HMS SDK, which no registry here serves: only the members that
 * ru.pelraro.lanrabex calls. It answers as a device without HMS Core (availability, advertising
 * id, install referrer); push tokens are made and kept on the device.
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
