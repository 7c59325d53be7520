/*
 * Keeps events in a HashMap keyed by the event itself, so events that Event.equals treats as equal
 * share one entry. takeEarliest copies every value into a priority queue ordered by
 * TIMESTAMP_ORDER and polls up to count of them. The map itself is left unchanged.
 */
package ru.pelraro.lanrabex.storage.eventsdb;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.PriorityQueue;

import ru.pelraro.notify.core.utils.Utils;

final class EventBuffer {
    final HashMap<Event, Event> eventsByKey = new HashMap<>();

    static final Comparator<Event> TIMESTAMP_ORDER = new Comparator<Event>() {
        @Override
        public int compare(Event o1, Event o2) {
            return Utils.compareLong(o1.timestamp, o2.timestamp);
        }
    };

    /**
     * With 5 events stored and count 3, resultCount is 3 and the three smallest timestamps come
     * out in ascending order. A count of 0 returns an empty list. The order among equal timestamps
     * follows PriorityQueue and is not specified.
     */
    public List<Event> takeEarliest(int count) {
        if (eventsByKey.isEmpty()) return Collections.emptyList();
        final int resultCount = Math.min(count, eventsByKey.size());
        final PriorityQueue<Event> fullQueue = new PriorityQueue<>(eventsByKey.size(), TIMESTAMP_ORDER);
        fullQueue.addAll(eventsByKey.values());
        final List<Event> result = new ArrayList<>(resultCount);
        while (!fullQueue.isEmpty() && result.size() < count) {
            result.add(fullQueue.poll());
        }
        return result;
    }
}
