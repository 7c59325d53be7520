package ru.pelraro.lanrabex.api;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

/**
 * Handler for platform callbacks (messages, new tokens).
 */
public interface PlatformMessageHandler {

    /**
     * Called when a push message is received.
     *
     * @param context application context.
     * @param senderId sender identifier.
     * @param data message payload.
     */
    void onMessageReceived(@NonNull Context context,
                           @Nullable String senderId,
                           @NonNull Map<String, String> data);

    /**
     * Called when a new push token is received.
     *
     * @param context application context.
     * @param token new token.
     */
    void onNewToken(@NonNull Context context,
                    @NonNull String token);
}
