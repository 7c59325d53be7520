/*
 * Wraps a received message together with its processing state, starting at INITIAL, so it can be
 * persisted; the storage timestamp and key both come from the wrapped message.
 */
package ru.pelraro.lanrabex.logic.storage;

import androidx.annotation.NonNull;

import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;
import ru.pelraro.notify.core.storage.PersistableObject;
import ru.pelraro.notify.core.utils.Gsonable;

public class NotifyLogicData implements PersistableObject, Gsonable {
    protected NotifyGcmMessage message;
    public NotifyLogicStateEnum state = NotifyLogicStateEnum.INITIAL;

    /**
     * The no-arg constructor leaves message null, so getTimestamp and getKey throw
     * NullPointerException until message is assigned.
     */
    protected NotifyLogicData() {
    }

    public NotifyLogicData(@NonNull NotifyGcmMessage message) {
        this.message = message;
    }

    @Override
    public long getTimestamp() {
        return message.timestamp;
    }

    @Override
    public String getKey() {
        // In-app messages are keyed by message id, every other type by push id.
        return message.type == NotifyGcmMessage.MessageType.INAPP ?
                message.getMessageId() :
                message.getPushId();
    }

    @NonNull
    public final NotifyGcmMessage getMessage() {
        return message;
    }
}
