/*
 * Pairs a request type with its serialized data so a pending request can be written to JSON.
 * ActionFactory.createRequest later takes such a descriptor to rebuild the request. Both fields
 * are set once, in the constructor.
 */
package ru.pelraro.notify.core.requests;

import androidx.annotation.NonNull;

import ru.pelraro.notify.core.utils.Gsonable;

/**
 * A stored request: its type and the data it is rebuilt from.
 */
public class ActionDescriptor implements Gsonable {

    public enum Type {
        INSTANCE,
        EVENTS,
        CONTENT,
        CALLBACK,
        NOTIFY_PUSH_STATUS,
        NOTIFY_INAPP_UPDATE,
        NOTIFY_BANNER_UPDATE
    }

    public final Type type;
    private final RequestSerializedData data;

    public ActionDescriptor(@NonNull Type type, @NonNull RequestSerializedData data) {
        this.type = type;
        this.data = data;
    }

    public RequestSerializedData getData() {
        return data;
    }
}
