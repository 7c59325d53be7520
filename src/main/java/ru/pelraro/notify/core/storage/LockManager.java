package ru.pelraro.notify.core.storage;

import androidx.annotation.NonNull;

/**
 * Keeps the CPU awake while some owner holds a lock.
 */
public interface LockManager {
    /**
     * @param owner     lock owner; acquiring again for the same owner keeps one lock
     * @param reacquire when true, a lock the owner already holds is taken anew with the new timeout
     * @param timeoutMs lock timeout, 0 for none
     */
    void acquireLock(@NonNull Object owner, boolean reacquire, int timeoutMs);

    void releaseLock(@NonNull Object owner);
}
