package ru.pelraro.notify.core.api;

import android.os.HandlerThread;

import androidx.annotation.NonNull;

import ru.pelraro.notify.core.utils.components.CustomHandler;
import ru.pelraro.notify.core.utils.components.MessageHandler;

/**
 * A named worker thread that hands its messages to one MessageHandler.
 */
public final class ComponentDispatcher {

    private final HandlerThread thread;
    private final CustomHandler dispatcher;

    public ComponentDispatcher(@NonNull String threadName, @NonNull MessageHandler handler,
                               @NonNull Thread.UncaughtExceptionHandler uncaughtExceptionHandler) {
        thread = new HandlerThread(threadName);
        thread.setUncaughtExceptionHandler(uncaughtExceptionHandler);
        thread.start();
        dispatcher = new CustomHandler(thread.getLooper(), handler);
    }

    @NonNull
    public CustomHandler getDispatcher() {
        return dispatcher;
    }

    public boolean isCurrentThread() {
        return dispatcher.isCurrentThread();
    }

    /**
     * Ends the thread once the messages already queued are handled.
     */
    public void stop() {
        thread.quitSafely();
    }

    /**
     * Ends the thread now; queued messages are dropped.
     */
    public void shutdown() {
        thread.quit();
    }
}
