package ru.pelraro.notify.core.utils;

import androidx.annotation.NonNull;

/**
 * A request failed on this side, before or after the server was asked.
 */
public class ClientException extends Exception {

    public enum ClientReason {
        DEFAULT
    }

    public ClientException(@NonNull Throwable cause) {
        super(cause);
    }

    public ClientException(@NonNull String message, @NonNull ClientReason reason) {
        super(reason + ": " + message);
    }
}
