/*
 * Holds one push message together with how far its processing has got, in a form that can be
 * stored and serialized to JSON. The storage key and timestamp both come from the wrapped message,
 * and the state starts as INITIAL.
 */
package ru.pelraro.lanrabex.logic.storage;

import androidx.annotation.NonNull;

import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;
import ru.pelraro.notify.core.storage.PersistableObject;
import ru.pelraro.notify.core.utils.Gsonable;

@SuppressWarnings("unused")
public class NotifyLogicData implements PersistableObject, Gsonable {

    public NotifyLogicStateEnum state = NotifyLogicStateEnum.INITIAL;
    public NotifyGcmMessage message;

    // for json
    public NotifyLogicData() {
    }

    public NotifyLogicData(@NonNull NotifyGcmMessage message) {
        this.message = message;
    }

    @Override
    public long getTimestamp() {
        // Reads the wrapped message directly, so message must be set first, either by the message
        // constructor or by JSON restore.
        return message.timestamp;
    }

    @Override
    public String getKey() {
        return message.getMessageId();
    }

    @NonNull
    public NotifyLogicStateEnum getState() {
        // The state can be null after setState(null) or after restoring from JSON that holds an
        // explicit null, so the getter resets it to INITIAL.
        if (state == null) {
            state = NotifyLogicStateEnum.INITIAL;
        }

        return state;
    }

    public void setState(NotifyLogicStateEnum state) {
        this.state = state;
    }

    @NonNull
    public NotifyGcmMessage getMessage() {
        return message;
    }
}
