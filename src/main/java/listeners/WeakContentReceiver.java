/*
 * Forwards incoming push messages to a receiver held only weakly, so this wrapper does not keep
 * that receiver alive. Each delivery is posted to the main thread; once the receiver has been
 * collected, messages are dropped and only logged.
 */
package listeners;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;

import receivers.GcmMessageReceiver;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.notify.core.utils.FileLog;

public class WeakContentReceiver implements GcmMessageReceiver {

    public final WeakReference<GcmMessageReceiver> listenerRef;

    public final Handler handler;

    public WeakContentReceiver(@NonNull GcmMessageReceiver listener) {
        listenerRef = new WeakReference<>(listener);
        // Bound to the main looper, so delivery always runs on the UI thread whatever thread built
        // this wrapper or calls onReceive.
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onReceive(@Nullable final NotifyGcmMessage message) {
        // Taking a strong reference before posting keeps the receiver reachable until the posted
        // runnable has run, so it cannot vanish in between.
        final GcmMessageReceiver listener = listenerRef.get();
        if (listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onReceive(message);
                }
            });
        } else {
            // The message is discarded here; nothing is queued for a later receiver.
            FileLog.v("WeakContentReceiverImpl", "Release listener on weak reference");
        }
    }
}
