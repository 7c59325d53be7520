/*
 * Holds a public mutable map from string keys to lists of listener handlers, with nothing else.
 */
package app.notify;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.lanrabex.api.EventListenerHandler;

public class EventListenerRegistry {

    public final Map<String, List<EventListenerHandler>> listeners = new HashMap<>();
}
