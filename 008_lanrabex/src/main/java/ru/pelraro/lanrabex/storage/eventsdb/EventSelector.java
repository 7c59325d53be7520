/*
 * Holds a map of events and returns the earliest ones by timestamp. selectEvents copies every map
 * value into a priority queue ordered by comparator. It then polls events in ascending timestamp
 * order until numEventsToLoad have been taken or the queue runs out, and it leaves the map
 * unchanged. Events with equal timestamps come out in no fixed order.
 */
package ru.pelraro.lanrabex.storage.eventsdb;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.PriorityQueue;

import ru.pelraro.notify.core.utils.Utils;

/**
 * 按时间戳从早到晚选取事件
 */
final class EventSelector {
    final HashMap<Event, Event> events;

    static final Comparator<Event> comparator = new Comparator<Event>() {
        @Override
        public final int compare(Event lhs, Event rhs) {
            return Utils.compareLong(lhs.timestamp, rhs.timestamp);
        }
    };

    public EventSelector() {
        this.events = new HashMap<>();
    }

    public final List<Event> selectEvents(int numEventsToLoad) {
        if (events.isEmpty()) {
            return Collections.emptyList();
        }

        final int nEvents = Math.min(numEventsToLoad, events.size());
        final PriorityQueue<Event> queue = new PriorityQueue<>(events.size(),
                comparator);
        queue.addAll(events.values());

        final ArrayList<Event> result = new ArrayList<>(nEvents);
        while (!queue.isEmpty() && result.size() < numEventsToLoad) {
            result.add(queue.poll());
        }

        return result;
    }

}
