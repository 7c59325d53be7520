/*
 * Serializable pair of a capacity and a linked list of long ids, which starts empty.
 */
package ru.pelraro.lanrabex.inapp.cache;

import java.util.LinkedList;

import ru.pelraro.notify.core.utils.Gsonable;

public final class IdQueue implements Gsonable {
    public int capacity;
    public final LinkedList<Long> ids = new LinkedList<>();

    private IdQueue() {}

    public IdQueue(int capacity) {
        this.capacity = capacity;
    }
}
