package ru.pelraro.notify.core.api;

import ru.pelraro.lanrabex.api.FirebasePlatformManager;
import ru.pelraro.lanrabex.api.PlatformManager;

public class PlatformManagerProvider {

    private PlatformManagerProvider() {
    }

    /**
     * Returns a new FirebasePlatformManager on every call, with nothing cached.
     */
    public static PlatformManager get() {
        return new FirebasePlatformManager();
    }
}
