/*
 * Callback contract for a named event carrying an optional value and an optional timestamp.
 */
package ru.pelraro.lanrabex.api;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public interface EventListenerHandler {

    void onEvent(@NonNull String eventName, @Nullable String value, @Nullable Long timestamp);
}
