package ru.pelraro.notify.core.utils.components;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

import java.util.concurrent.CountDownLatch;

/**
 * A Handler on one worker thread that hands each Message to its MessageHandler.
 */
public class CustomHandler extends Handler {

    @NonNull
    private final MessageHandler handler;

    public CustomHandler(@NonNull Looper looper, @NonNull MessageHandler handler) {
        super(looper);
        this.handler = handler;
    }

    @Override
    public void handleMessage(@NonNull Message msg) {
        handler.handleMessage(msg);
    }

    public boolean isCurrentThread() {
        return Looper.myLooper() == getLooper();
    }

    public void post(@NonNull Message msg) {
        sendMessage(msg);
    }

    /**
     * Blocks until the message has been handled. On the handler's own thread it is handled
     * inline; elsewhere the caller waits, so the message (which may itself be in dispatch) is
     * handed over as is rather than queued. Returns at once if the looper has quit.
     */
    public void postAndWait(@NonNull final Message msg) {
        if (isCurrentThread()) {
            handler.handleMessage(msg);
            return;
        }
        final CountDownLatch done = new CountDownLatch(1);
        final boolean queued = post(new Runnable() {
            @Override
            public void run() {
                try {
                    handler.handleMessage(msg);
                } finally {
                    done.countDown();
                }
            }
        });
        if (!queued) {
            return;
        }
        try {
            done.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
