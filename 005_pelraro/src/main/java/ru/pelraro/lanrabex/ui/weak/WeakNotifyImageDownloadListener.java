/*
 * Delivers downloaded bitmaps to a BitmapCallback held only weakly, posting each delivery to the
 * main looper. If the callback has been collected, the result is logged and discarded.
 */
package ru.pelraro.lanrabex.ui.weak;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;

import ru.pelraro.lanrabex.storage.download.BitmapCallback;
import ru.pelraro.notify.core.utils.FileLog;

public final class WeakNotifyImageDownloadListener implements BitmapCallback {

    @NonNull
    private final Handler handler;
    @NonNull
    private final WeakReference<BitmapCallback> listenerRef;

    public WeakNotifyImageDownloadListener(final BitmapCallback listener) {
        this.listenerRef = new WeakReference<>(listener);
        this.handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onLoaded(@Nullable final Bitmap bitmap) {
        // The callback is read once, and the Runnable keeps it reachable until the posted call
        // runs. A null bitmap is passed on as it is.
        final BitmapCallback listener = listenerRef.get();
        if (listener == null) {
            FileLog.v("WeakNotifyImageDownloadListener", "Release listener on weak reference");
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onLoaded(bitmap);
                }
            });
        }
    }
}
