/*
 * Walks a priority queue by polling it, so events come out in the queue's order and each is
 * removed as it is returned.
 */
package ru.pelraro.lanrabex.storage.eventsdb;

import eventstorage.RecentEventSelector;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.PriorityQueue;

/**
 * 按队列顺序取出 EventSelector 的事件
 */
final class EventSelectorIterator implements Iterator<Event> {
    final RecentEventSelector selector;
    final PriorityQueue<Event> queue;

    EventSelectorIterator(RecentEventSelector selector,
                          PriorityQueue<Event> queue) {
        this.selector = selector;
        this.queue = queue;
    }

    @Override
    public final boolean hasNext() {
        // A null queue counts as empty; on a non-null empty queue, next returns null from poll
        // instead of throwing, so check hasNext first.
        return queue != null && !queue.isEmpty();
    }

    @Override
    public final Event next() {
        if (queue == null) {
            throw new NoSuchElementException();
        }
        return queue.poll();
    }
}
