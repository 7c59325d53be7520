package ru.pelraro.notify.core.requests;

import androidx.annotation.NonNull;

import ru.pelraro.notify.core.api.ApiPlugin;

/**
 * Runs requests in the background and keeps them until they are done, across restarts.
 */
public interface ActionExecutor extends ApiPlugin {
    /**
     * @return the persistent id of the request
     */
    String execute(@NonNull RequestBase<?> request);
}
