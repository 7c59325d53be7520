package ru.pelraro.lanrabex.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A user property: a name and its value.
 */
public class UserProperty
{
    @NonNull
    public final String name;
    @Nullable
    public final Object value;

    public UserProperty(@NonNull String name, @Nullable Object value)
    {
        this.name = name;
        this.value = value;
    }
}
