/*
 * Passes loaded bitmaps to an image download callback held through a weak reference, so pending
 * downloads do not keep that callback alive. Results are posted to the main thread, and they are
 * dropped with a log line once the callback has been collected.
 */
package listeners;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;

import ru.pelraro.lanrabex.storage.bitmap.ImageDownloadCallback;

import ru.pelraro.notify.core.utils.FileLog;

public class WeakImageDownloadListener implements ImageDownloadCallback {

    public final WeakReference<ImageDownloadCallback> listenerRef;

    public final Handler handler;

    public WeakImageDownloadListener(ImageDownloadCallback listener) {
        listenerRef = new WeakReference<>(listener);
        // The main looper handler means onBitmapLoaded on the wrapped callback always runs on the
        // UI thread, even when loading finished elsewhere.
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onBitmapLoaded(@Nullable final Bitmap bitmap) {
        // The captured strong reference stays alive in the runnable, so the callback survives
        // until its posted call completes.
        final ImageDownloadCallback listener = listenerRef.get();
        if (listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The bitmap may be null and is passed through unchanged.
                    listener.onBitmapLoaded(bitmap);
                }
            });
        } else {
            FileLog.v("WeakNotifyImageDownloadListener", "Release listener on weak reference");
        }
    }
}
