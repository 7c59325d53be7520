package ru.pelraro.lanrabex.service;

/**
 * A platform failed to give or delete its push id. Unchecked: deleteToken throws it undeclared.
 */
public class IdException extends RuntimeException {
    public IdException(Throwable cause) {
        super(cause);
    }
}
