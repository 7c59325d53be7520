/*
 * Gives callers a PlatformManager through one static method that delegates to
 * FirebasePlatformManager.getInstance().
 */
package ru.pelraro.notify.core.api;

import ru.pelraro.lanrabex.api.FirebasePlatformManager;
import ru.pelraro.lanrabex.api.PlatformManager;

public class PlatformManagerProvider {

    /**
     * Private, so no instances are created and callers go through get().
     */
    private PlatformManagerProvider() {
    }

    /**
     * Returns the process-wide FirebasePlatformManager.
     */
    public static PlatformManager get() {
        return FirebasePlatformManager.getInstance();
    }
}
