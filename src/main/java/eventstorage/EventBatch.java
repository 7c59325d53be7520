/*
 * Plain mutable holder that collects string parameters, events keyed by themselves, a linked queue
 * of events and first and last timestamps.
 */
package eventstorage;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import ru.pelraro.lanrabex.storage.eventsdb.Event;

public class EventBatch {

    public final Map<String, String> params = new HashMap<>();
    public final Map<Event, Event> eventsByKey = new HashMap<>();
    public final LinkedList<Event> queue = new LinkedList<>();
    public long firstTimestamp;
    public long lastTimestamp;

}
