/*
 * Callback that receives an event's name with an optional value and timestamp; it is registered
 * for a list of event names through EventManager.addListener.
 */
package ru.pelraro.lanrabex.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface EventListenerHandler
{
    void handleEventWithName(
        @NonNull String name,
        @Nullable String value,
        @Nullable Long timestamp);
}
