/*
 * Iterates by draining a priority queue. Each next() removes and returns the head in the queue's
 * comparator order, so one pass consumes the queue. A null queue reports no elements, and next()
 * then throws NoSuchElementException.
 */
package ru.pelraro.lanrabex.storage.eventsdb;

import eventstorage.RecentEventSelector;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.PriorityQueue;

final class EventBufferIterator implements Iterator<Event> {

    final RecentEventSelector buffer;
    final PriorityQueue<Event> queue;

    EventBufferIterator(RecentEventSelector buffer, PriorityQueue<Event> queue) {
        this.buffer = buffer;
        this.queue = queue;
    }

    @Override
    public boolean hasNext() {
        return queue != null && !queue.isEmpty();
    }

    @Override
    public Event next() {
        if (queue == null) throw new NoSuchElementException();
        return queue.poll();
    }
}
