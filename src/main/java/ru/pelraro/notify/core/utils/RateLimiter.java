/*
 * Sliding one-second window limiter: allow keeps recent call times in a queue and denies a call
 * once maxRPS of them fall within the last second. It is synchronized, so calls from different
 * threads take turns on the queue.
 */
package ru.pelraro.notify.core.utils;

import java.util.LinkedList;
import java.util.concurrent.TimeUnit;

public class RateLimiter {

    private static final long ONE_SECOND_TIMEOUT = TimeUnit.SECONDS.toNanos(1L);
    private final int maxRPS;

    private final LinkedList<Long> timestamps = new LinkedList<>();

    public RateLimiter(int maxRPS) {
        this.maxRPS = maxRPS;
    }

    public synchronized boolean allow() {
        // Zero or negative limits deny every call.
        if (maxRPS <= 0) {
            return false;
        }

        long currentTime = System.nanoTime();
        if (timestamps.isEmpty()) {
            timestamps.addLast(currentTime);
            return true;
        } else if (timestamps.size() >= maxRPS) {
            while (!timestamps.isEmpty()) {
                Long tail = timestamps.peekFirst();
                if (tail != null) {
                    long delta = currentTime - tail;
                    if (delta < 0) {
                        // A front timestamp later than now empties the window and allows the call
                        // without recording it.
                        timestamps.clear();
                        return true;
                    } else if (delta > ONE_SECOND_TIMEOUT) {
                        timestamps.removeFirst();
                    } else {
                        break;
                    }
                } else {
                    timestamps.removeFirst();
                }
            }

            // A denied call still replaces the oldest entry. For example, maxRPS 2 with calls at
            // 0, 0.1 and 0.5 s leaves [0.1, 0.5] and denies the third.
            if (timestamps.size() >= maxRPS) {
                timestamps.removeFirst();
                timestamps.addLast(currentTime);
                return false;
            }
        }

        timestamps.addLast(currentTime);
        return true;
    }
}
