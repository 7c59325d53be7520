package ru.pelraro.notify.core.storage;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * String-valued key-value store. Changes are visible at once and persisted on commit.
 */
public interface KeyValueStorage {
    @Nullable
    String getValue(@NonNull String key);

    /**
     * The value as a number; defaultValue when it is missing or not a number.
     */
    @Nullable
    default Long getLongValue(@NonNull String key, @Nullable Long defaultValue) {
        String value = getValue(key);
        try {
            return value == null ? defaultValue : Long.valueOf(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    @Nullable
    default Integer getIntegerValue(@NonNull String key, @Nullable Integer defaultValue) {
        String value = getValue(key);
        try {
            return value == null ? defaultValue : Integer.valueOf(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    KeyValueStorage putValue(@NonNull String key, long value);

    KeyValueStorage putValue(@NonNull String key, int value);

    KeyValueStorage putValue(@NonNull String key, @Nullable String value);

    KeyValueStorage removeValue(@NonNull String key);

    /**
     * Persists the changes in the background.
     */
    void commit();

    /**
     * Persists the changes before returning.
     */
    void commitSync();
}
