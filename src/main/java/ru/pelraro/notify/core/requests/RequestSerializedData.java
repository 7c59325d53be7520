package ru.pelraro.notify.core.requests;

import androidx.annotation.NonNull;

import ru.pelraro.notify.core.utils.Gsonable;

/**
 * The JSON a request is rebuilt from.
 */
public class RequestSerializedData implements Gsonable {
    public final String json;

    public RequestSerializedData(@NonNull String json) {
        this.json = json;
    }
}
