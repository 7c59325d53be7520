/*
 * Wraps a push message as a persistable in-app object with a mutable stage, starting at INITIAL,
 * and a processed flag. Its key and its timestamp are both read from the wrapped message.
 */
package ru.pelraro.lanrabex.inapp;

import android.support.annotation.NonNull;

import ru.pelraro.lanrabex.state.NotifyStage;
import ru.pelraro.lanrabex.message.NotifyGcmMessage;
import ru.pelraro.notify.core.storage.PersistableObject;
import ru.pelraro.notify.core.utils.Gsonable;

public class InAppObject implements PersistableObject, Gsonable {

    public NotifyStage state = NotifyStage.INITIAL;
    public boolean processed = false;

    protected NotifyGcmMessage message;

    /**
     * Leaves message null, so getTimestamp and getKey throw until a message is set.
     */
    protected InAppObject() {}

    public InAppObject(@NonNull NotifyGcmMessage message) {
        this.message = message;
    }

    @Override
    public long getTimestamp() {
        return this.message.timestamp;
    }

    @Override
    public String getKey() {
        return this.message.getPushId();
    }

    @NonNull
    public final NotifyGcmMessage getMessage() {
        return this.message;
    }
}
