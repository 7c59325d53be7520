/*
 * Maps each owner to its own partial wake lock, creating the lock on the first acquire and
 * dropping the entry once it is released. Both methods lock the instance, so the map and the lock
 * state change together.
 */
package ru.pelraro.notify.core.storage;

import android.content.Context;
import android.os.PowerManager;

import androidx.annotation.NonNull;

import java.util.HashMap;

/**
 * One partial wake lock per owner.
 */
public final class LockManagerImpl implements LockManager {

    private final PowerManager powerManager;
    /**
     * Keyed by the owner's equals and hashCode, so equal owners share one lock.
     */
    private final HashMap<Object, PowerManager.WakeLock> locks = new HashMap<>();

    public LockManagerImpl(@NonNull Context context) {
        powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    }

    /**
     * The lock is not reference counted, so one release frees it however often it was taken.
     */
    @Override
    public synchronized void acquireLock(@NonNull Object owner, boolean reacquire, int timeoutMs) {
        PowerManager.WakeLock lock = locks.get(owner);
        if (lock == null) {
            lock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    "lanrabex:" + owner.getClass().getSimpleName());
            lock.setReferenceCounted(false);
            locks.put(owner, lock);
        }
        // A timeout of 0 or less holds the lock until releaseLock; a positive one lets the system
        // free it after that many milliseconds.
        if (timeoutMs > 0) {
            lock.acquire(timeoutMs);
        } else {
            lock.acquire();
        }
    }

    @Override
    public synchronized void releaseLock(@NonNull Object owner) {
        PowerManager.WakeLock lock = locks.get(owner);
        if (lock == null) {
            return;
        }
        if (lock.isHeld()) {
            lock.release();
        }
        // A lock that timed out is not held either, so its entry is removed as well, and the next
        // acquire creates a fresh lock.
        if (!lock.isHeld()) {
            locks.remove(owner);
        }
    }
}
