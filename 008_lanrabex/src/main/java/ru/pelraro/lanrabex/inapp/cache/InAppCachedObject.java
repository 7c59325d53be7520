/*
 * In-app object that adds a batch and an id queue, both null until assigned, and is keyed by
 * message id rather than push id.
 */
package ru.pelraro.lanrabex.inapp.cache;

import android.support.annotation.NonNull;

import ru.pelraro.lanrabex.inapp.InAppObject;
import ru.pelraro.lanrabex.message.NotifyGcmMessage;

public class InAppCachedObject extends InAppObject {

    public InAppBatch batch;
    public IdQueue ids;

    private InAppCachedObject() {}

    public InAppCachedObject(@NonNull NotifyGcmMessage message) {
        super(message);
    }

    @Override
    public String getKey() {
        return this.message.getMessageId();
    }
}
