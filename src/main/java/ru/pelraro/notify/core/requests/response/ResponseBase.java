package ru.pelraro.notify.core.requests.response;

import ru.pelraro.notify.core.requests.RequestBase;

/**
 * A parsed answer and the request it belongs to.
 */
public abstract class ResponseBase<T extends RequestBase> {

    private transient T owner;

    public ResponseBase() {
    }

    public abstract boolean isOk();

    public T getOwner() {
        return owner;
    }

    public void setOwner(T owner) {
        this.owner = owner;
    }
}
