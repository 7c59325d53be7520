/*
 * Persistable record pairing a received GCM message with its processing state and a notified-once
 * flag, whose storage timestamp and key both come from the wrapped message.
 */
package ru.pelraro.lanrabex.storage;

import android.support.annotation.NonNull;

import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.notify.core.storage.PersistableObject;
import ru.pelraro.notify.core.utils.Gsonable;

class NotifyLogicData implements PersistableObject, Gsonable {
    NotifyGcmMessage message;
    NotifyLogicState state = NotifyLogicState.INITIAL;
    boolean notifiedOnce = false;

    // Used when restoring from storage
    private NotifyLogicData() {
    }

    /**
     * The message must be non-null, because getTimestamp and getKey read from it directly.
     */
    NotifyLogicData(@NonNull NotifyGcmMessage message) {
        this.message = message;
    }

    @Override
    public long getTimestamp() {
        return this.message.timestamp;
    }

    @Override
    public String getKey() {
        return message.getKey();
    }
}
