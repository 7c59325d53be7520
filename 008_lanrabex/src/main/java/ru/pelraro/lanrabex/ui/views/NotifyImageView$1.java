/*
 * Handles the result of one image download for a NotifyImageView by showing the bitmap and hiding
 * the view's delayed progress bar. It keeps the url it was created for and drops the result if the
 * view's imageUrl no longer matches.
 */
package ru.pelraro.lanrabex.ui.views;

import android.graphics.Bitmap;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;

import ru.pelraro.lanrabex.storage.images.NotifyImageDownloadListener;
import ru.pelraro.notify.core.utils.DebugUtils;
import ru.pelraro.notify.core.utils.FileLog;

public final class NotifyImageView$1 implements NotifyImageDownloadListener {
	final String imageUrl;
	
	final NotifyImageView view;

	public NotifyImageView$1(NotifyImageView view, String imageUrl) {
		super();
		this.view = view;
		this.imageUrl = imageUrl;
	}

	@Override
	public final void onImageDownloaded(@Nullable Bitmap bitmap) {
		// The view may have been bound to another url while this one was loading.
		if (!TextUtils.equals(imageUrl, view.imageUrl)) {
			FileLog.v("NotifyImageView", "Change image url from %s to %s while downloading",
					imageUrl, view.imageUrl);
			return;
		}

		// On failure no bitmap is set, so the image view becomes visible with whatever it already
		// held. The progress bar is still reset and hidden.
		if (bitmap == null) {
			DebugUtils.safeThrow("NotifyImageView", new RuntimeException(),
					"Error download image %s", imageUrl);
			view.imageView.setVisibility(View.VISIBLE);
			view.progressBar.delayElapsed = false;
			view.progressBar.setVisibility(View.GONE);
			return;
		}

		view.imageView.setImageBitmap(bitmap);
		view.imageView.setVisibility(View.VISIBLE);
		// Clearing delayElapsed makes any pending ProgressBarWithDelay$1 runnable a no-op, so the
		// bar cannot reappear once the download has finished.
		view.progressBar.delayElapsed = false;
		view.progressBar.setVisibility(View.GONE);
	}
}
