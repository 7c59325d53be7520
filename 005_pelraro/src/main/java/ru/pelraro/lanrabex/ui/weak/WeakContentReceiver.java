/*
 * Forwards handleMessage calls to a NotifyMessageHandler that is held only through a weak
 * reference, and runs each call on the main looper. Once the target has been collected, calls are
 * logged and dropped, so this wrapper does not keep the target alive.
 */
package ru.pelraro.lanrabex.ui.weak;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;

import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.storage.NotifyMessageHandler;
import ru.pelraro.lanrabex.ui.notifications.NotificationContract;
import ru.pelraro.notify.core.utils.FileLog;

/**
 * weak-reference обертка, для класса обработки входящих сообщений Notify.
 * @see NotifyMessageHandler
 */
public final class WeakContentReceiver implements NotifyMessageHandler {

    @NonNull
    private final Handler handler;
    @NonNull
    private final WeakReference<NotifyMessageHandler> listenerRef;

    public WeakContentReceiver(@NonNull final NotifyMessageHandler listener) {
        this.listenerRef = new WeakReference<>(listener);
        this.handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void handleMessage(@Nullable final NotifyGcmMessage message, @Nullable final NotificationContract notification) {
        // The target is read once. The posted Runnable then holds it strongly until the call runs,
        // so it cannot vanish between this check and delivery.
        final NotifyMessageHandler listener = listenerRef.get();
        if (listener == null) {
            FileLog.v("WeakContentReceiverImpl", "Release listener on weak reference");
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.handleMessage(message, notification);
                }
            });
        }
    }
}
