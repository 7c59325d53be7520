package ru.pelraro.notify.core.requests;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.pelraro.notify.core.utils.Gsonable;

/**
 * Request data that is one fixed string (a method name or a URL).
 */
public class ConstantRequestData implements RequestPersistentId, Gsonable {
    private final String data;
    @Nullable
    private final String id;

    /**
     * @param id the persistent id; null makes the data itself the id
     */
    public ConstantRequestData(@NonNull String data, @Nullable String id) {
        this.data = data;
        this.id = id;
    }

    public String getData() {
        return data;
    }

    @Override
    public String getId() {
        return id == null ? data : id;
    }
}
