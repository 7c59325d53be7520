/*
 * Picks the oldest events from a map of events keyed by themselves, ordering them by timestamp
 * through a priority queue.
 */
package eventstorage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.PriorityQueue;

import ru.pelraro.lanrabex.storage.eventsdb.Event;
import ru.pelraro.notify.core.utils.Utils;

public class RecentEventSelector {

    /**
     * Orders events only by getTimestamp via Utils.compareLong; events with equal timestamps come
     * out in no defined order.
     */
    public static final Comparator<Event> TIMESTAMP_COMPARATOR = new Comparator<Event>() {
        @Override
        public int compare(Event lhs, Event rhs) {
            return Utils.compareLong(lhs.getTimestamp(), rhs.getTimestamp());
        }
    };

    public final HashMap<Event, Event> events = new HashMap<>();

    /**
     * Returns up to batchSize events in the order TIMESTAMP_COMPARATOR ranks them, for example
     * five stored events with batchSize 3 yield the three first-ranked ones. A negative batchSize
     * reaches the ArrayList capacity below and throws IllegalArgumentException; zero returns an
     * empty list.
     */
    public List<Event> getEarliestEvents(int batchSize) {
        if (events.isEmpty()) {
            return Collections.emptyList();
        }

        int size = Math.min(batchSize, events.size());
        // Every stored event is queued, not just batchSize of them, so the cost grows with the
        // whole map, not the batch.
        PriorityQueue<Event> queue = new PriorityQueue<>(events.size(), TIMESTAMP_COMPARATOR);
        queue.addAll(events.values());
        ArrayList<Event> list = new ArrayList<>(size);
        while (!queue.isEmpty() && list.size() < batchSize) {
            list.add(queue.poll());
        }
        return list;
    }

}
