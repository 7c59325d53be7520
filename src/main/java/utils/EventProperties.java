/*
 * Converts a string map into a set of event properties, returning null rather than an empty set
 * when there is nothing to convert.
 */
package utils;

import androidx.annotation.Nullable;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import ru.pelraro.lanrabex.storage.eventsdb.Event;

/**
 * Converts custom event parameters to event properties
 */
public final class EventProperties {

    @Nullable
    public static Set<Event.Property> toEventProperties(@Nullable Map<String, String> params) {
        // Callers get null, not an empty set, for both null and empty maps and must check for it.
        if (params == null || params.isEmpty()) {
            return null;
        }

        Set<Event.Property> properties = new HashSet<>(params.size());
        for (Map.Entry<String, String> param : params.entrySet()) {
            // One property per entry, e.g. {a=1, b=2} yields two properties.
            properties.add(new Event.Property(param.getKey(), param.getValue()));
        }
        return properties;
    }

}
