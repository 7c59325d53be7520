package ru.pelraro.notify.core.api;

import android.os.Message;

import ru.pelraro.notify.core.utils.components.CustomHandler;

/**
 * Owns the library worker thread. Bus messages are delivered on it.
 */
public interface ApiManager {
    CustomHandler getDispatcher();

    void addApiGroup(ApiGroup group);

    void post(Message message);

    /**
     * Blocks the caller until the message has been handled on the worker thread.
     */
    void postAndWait(Message message);

    /**
     * Broadcasts API_RESET to every handler.
     */
    void reset();

    void onApplicationStartConfigChanged();
}
