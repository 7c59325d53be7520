/*
 * Declares event reporting as overloads of one call: an event name with optional string params, a
 * data object, a Bundle, or data and params together. Each shape exists with and without the
 * eventFlushed flag. Only collectEventBatch takes no separate event name.
 */
package ru.pelraro.lanrabex.api;

import android.os.Bundle;

import androidx.annotation.NonNull;

import java.util.Map;

/**
 * Event collection part of the public api. The eventFlushed variants let the caller choose
 * instant over delayed sending.
 */
public interface EventsCollector
{
    void collectEvent(@NonNull String event);

    void collectEvent(@NonNull String event, boolean eventFlushed);

    void collectEvent(@NonNull String event, @NonNull Map<String, String> eventParams);

    void collectEvent(@NonNull String event, @NonNull Map<String, String> eventParams, boolean eventFlushed);

    void collectEvent(@NonNull String event, @NonNull Object eventData);

    void collectEvent(@NonNull String event, @NonNull Object eventData, boolean eventFlushed);

    void collectEvent(@NonNull String event, @NonNull Bundle eventParams);

    void collectEvent(@NonNull String event, @NonNull Bundle eventParams, boolean eventFlushed);

    void collectEvent(@NonNull String event, @NonNull Object eventData, @NonNull Map<String, String> eventParams);

    void collectEvent(@NonNull String event, @NonNull Object eventData, @NonNull Map<String, String> eventParams, boolean eventFlushed);

    void collectEventParams(@NonNull String event, @NonNull Map<String, String> eventParams);

    void collectEventParams(@NonNull String event, @NonNull Map<String, String> eventParams, boolean eventFlushed);

    /**
     * These need their own name because Map<String, Object> and Map<String, String> erase to the
     * same type, so they could not sit beside collectEvent(String, Map<String, String>) as
     * overloads.
     */
    void collectEventObjects(@NonNull String event, @NonNull Map<String, Object> eventData);

    void collectEventObjects(@NonNull String event, @NonNull Map<String, Object> eventData, boolean eventFlushed);

    /**
     * The map alone carries what is collected; there is no event argument.
     */
    void collectEventBatch(@NonNull Map<String, Object> eventMap);

    void collectEventBatch(@NonNull Map<String, Object> eventMap, boolean eventFlushed);
}
