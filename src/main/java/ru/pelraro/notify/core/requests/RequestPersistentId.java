package ru.pelraro.notify.core.requests;

/**
 * The id under which a request waits to be executed: a new request with the same id replaces the
 * pending one.
 */
public interface RequestPersistentId {
    String getId();
}
