package ru.pelraro.notify.core.storage;

/**
 * An item of an ObjectContainer: its key and the time it was stored at, by which it expires.
 */
public interface PersistableObject {
    String getKey();

    long getTimestamp();
}
