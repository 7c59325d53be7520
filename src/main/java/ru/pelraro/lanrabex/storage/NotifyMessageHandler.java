/*
 * Callback for handling a push message; the message and its sender may both be null, so
 * implementations must check.
 */
package ru.pelraro.lanrabex.storage;

import androidx.annotation.Nullable;

import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.ui.notifications.NotificationContract;

public interface NotifyMessageHandler {

    void handleMessage(@Nullable NotifyGcmMessage message, @Nullable NotificationContract sender);
}
