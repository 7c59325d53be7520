package ru.pelraro.lanrabex.api;

import androidx.annotation.NonNull;

public class PlatformInternalFactory {

    private static PlatformMessageHandler messageHandler;

    private PlatformInternalFactory() {}

    /**
     * Sets the {@link PlatformMessageHandler} used by the platform implementation to
     * forward messages and token updates.
     *
     * @param handler implementation
     */
    public static void register(@NonNull PlatformMessageHandler handler) {
        messageHandler = handler;
    }

    /**
     * @return current {@link PlatformMessageHandler} implementation
     */
    @NonNull
    public static PlatformMessageHandler getMessageHandler() {
        // Reads the static field once so the null check and the return see the same value.
        PlatformMessageHandler handler = messageHandler;
        if (handler != null) {
            return handler;
        }

        // Reached whenever register has not been called yet; a later register replaces the earlier
        // handler.
        throw new IllegalStateException("PlatformMessageHandler not initialized");
    }
}
