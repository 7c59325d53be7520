/*
 * Applies a downloaded bitmap to a NotifyImageView only if the view still holds the URL this
 * callback was created for; otherwise the result is logged and dropped. On both success and
 * failure it shows the image view and hides the progress bar.
 */
package ru.pelraro.lanrabex.ui.views;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.Nullable;

import ru.pelraro.lanrabex.storage.download.BitmapCallback;
import ru.pelraro.notify.core.utils.DebugUtils;
import ru.pelraro.notify.core.utils.FileLog;

public final class ImageUrlBitmapCallback implements BitmapCallback {

    final String imageUrl;
    final NotifyImageView view;

    public ImageUrlBitmapCallback(NotifyImageView imageView, String imageUrl) {
        this.view = imageView;
        this.imageUrl = imageUrl;
    }

    @Override
    public final void onLoaded(@Nullable Bitmap bitmap) {
        // TextUtils.equals treats two nulls as equal, so a null URL on both sides still counts as
        // a match.
        if (!TextUtils.equals(imageUrl, view.imageUrl)) {
            FileLog.v(
                    "NotifyImageView",
                    "Change image url from %s to %s while downloading",
                    imageUrl,
                    view.imageUrl
            );
            return;
        }

        if (bitmap == null) {
            DebugUtils.safeThrow(
                    "NotifyImageView",
                    new RuntimeException(),
                    "Error download image %s",
                    imageUrl
            );
            // On failure the image view is shown with whatever drawable it already held.
            view.imageView.setVisibility(View.VISIBLE);
            view.progressBar.visibleAfterDelay = false;
            view.progressBar.setVisibility(View.GONE);
            return;
        }

        view.imageView.setImageBitmap(bitmap);
        view.imageView.setVisibility(View.VISIBLE);
        // Clearing the flag before hiding stops a pending DelayedVisibilityRunnable from showing
        // the bar again.
        view.progressBar.visibleAfterDelay = false;
        view.progressBar.setVisibility(View.GONE);
    }
}
