package ru.pelraro.notify.core.gcm;

import androidx.annotation.Nullable;

import ru.pelraro.notify.core.api.ApiPlugin;

/**
 * Keeps the push token of this installation.
 */
public interface GcmRegistrar extends ApiPlugin {
    /**
     * The stored push token, or null if there is none yet.
     */
    @Nullable
    String getRegistrationId();

    boolean isRegistered();
}
