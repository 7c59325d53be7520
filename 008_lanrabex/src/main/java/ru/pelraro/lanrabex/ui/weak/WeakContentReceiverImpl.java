/*
 * Wraps a CommonContentReceiver in a weak reference and forwards each onResult call to it on the
 * main thread. A result that arrives after the receiver has been garbage-collected is logged and
 * dropped, so holding this wrapper does not keep the receiver alive.
 */
package ru.pelraro.lanrabex.ui.weak;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.lang.ref.WeakReference;

import ru.pelraro.lanrabex.message.NotifyGcmMessage;
import ru.pelraro.lanrabex.storage.CommonContentReceiver;
import ru.pelraro.lanrabex.ui.content.BitmapLoader;
import ru.pelraro.notify.core.utils.FileLog;

public final class WeakContentReceiverImpl implements CommonContentReceiver {
	@NonNull
	private final WeakReference<CommonContentReceiver> receiverRef;
	@NonNull
	private final Handler handler;

	public WeakContentReceiverImpl(@NonNull CommonContentReceiver receiver) {
		receiverRef = new WeakReference<>(receiver);
		handler = new Handler(Looper.getMainLooper());
	}

	// Delivers the result on the main thread while the receiver is still alive.
	@Override
	public final void onResult(@Nullable final NotifyGcmMessage notifyMessage,
							   @Nullable final BitmapLoader content) {
		final CommonContentReceiver receiver;
		// The referent is read once on the calling thread. The posted Runnable then holds a strong
		// reference, so the receiver stays reachable until the main thread runs it.
		if ((receiver = receiverRef.get()) == null) {
			FileLog.v("WeakContentReceiverImpl", "Release listener on weak reference");
			return;
		}

		handler.post(new Runnable() {
			@Override
			public void run() {
				receiver.onResult(notifyMessage, content);
			}
		});
	}
}
