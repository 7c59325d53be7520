/*
 * Wraps a NotifyImageDownloadListener in a weak reference and forwards each downloaded bitmap to
 * it on the main thread. Once the listener has been collected, results are logged and dropped.
 */
package ru.pelraro.lanrabex.ui.weak;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;

import java.lang.ref.WeakReference;

import ru.pelraro.lanrabex.storage.images.NotifyImageDownloadListener;
import ru.pelraro.notify.core.utils.FileLog;

public final class WeakNotifyImageDownloadListener implements NotifyImageDownloadListener {
	private final WeakReference<NotifyImageDownloadListener> receiverRef;
	private final Handler handler;

	public WeakNotifyImageDownloadListener(NotifyImageDownloadListener listener) {
		receiverRef = new WeakReference<>(listener);
		handler = new Handler(Looper.getMainLooper());
	}

	// Delivers the bitmap on the main thread while the listener is still alive.
	@Override
	public final void onImageDownloaded(@Nullable final Bitmap bitmap) {
		final NotifyImageDownloadListener listener;
		if ((listener = receiverRef.get()) == null) {
			FileLog.v("WeakNotifyImageDownloadListener",
					"Release listener on weak reference");
			return;
		}

		// Posting instead of calling directly lets onImageDownloaded be called from any thread.
		// The listener still always runs on the main looper, where view changes such as those in
		// NotifyImageView$1 are allowed.
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onImageDownloaded(bitmap);
			}
		});
	}
}
