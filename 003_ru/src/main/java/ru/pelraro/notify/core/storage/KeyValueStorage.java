package ru.pelraro.notify.core.storage;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * String-valued key-value store. Changes are visible at once and persisted on commit.
 */
public interface KeyValueStorage {
    @Nullable
    String getValue(@NonNull String key);

    @Nullable
    Long getLongValue(@NonNull String key, @Nullable Long defaultValue);

    @Nullable
    Integer getIntegerValue(@NonNull String key, @Nullable Integer defaultValue);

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
