/*
 * A frame holding a progress bar and an ImageView that displays a bitmap downloaded from a URL.
 * initViews builds both children during construction. setImageUrl hides the image, schedules the
 * progress bar to appear after three seconds, and starts a download with a callback wrapped in a
 * weak listener. The callback drops results for a URL that is no longer current; otherwise it
 * shows the ImageView and hides the progress bar.
 */
package ru.pelraro.lanrabex.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import ru.pelraro.lanrabex.storage.bitmap.ImageDownloadCallback;

import listeners.WeakImageDownloadListener;

import progress.ProgressShowRunnable;

import ru.pelraro.lanrabex.R;
import ru.pelraro.lanrabex.api.NotificationFactory;
import ru.pelraro.notify.core.utils.DebugUtils;
import ru.pelraro.notify.core.utils.FileLog;

public class NotifyImageView extends FrameLayout {

    private static final String TAG = "NotifyImageView";
    public ImageView imageView;
    public ProgressBarWithDelay progressBar;
    /**
     * The most recently requested URL; callbacks compare against it to discard stale downloads.
     */
    public String imageUrl = null;
    // The weak wrapper below does not keep the current listener alive; this field does.
    public ImageDownloadCallback imageListener;

    public NotifyImageView(@NonNull Context context) {
        super(context);
        initViews(context, null, null);
    }

    public NotifyImageView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context, attrs, null);
    }

    public NotifyImageView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context, attrs, defStyleAttr);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public NotifyImageView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes, String tag, ImageView imageView) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews(context, attrs, defStyleAttr);
    }

    public void setImageUrl(@NonNull final String imageUrl, @Nullable final String messageId) {
        FileLog.v(TAG, "Request %s for %s", imageUrl, messageId);
        this.imageUrl = imageUrl;
        imageView.setVisibility(View.GONE);
        // Set before posting the delayed ProgressShowRunnable and cleared by the callback when the
        // download ends.
        progressBar.delayPending = true;
        // Delayed by 3000 ms, so a download that finishes sooner never shows the bar.
        progressBar.postDelayed(new ProgressShowRunnable(progressBar), 3000L);
        // Replacing this field drops the strong reference to any earlier callback.
        imageListener = new ImageDownloadCallback() {
            @Override
            public void onBitmapLoaded(@Nullable final Bitmap image) {
                // Example: setImageUrl(A) then setImageUrl(B) before A arrives; A's callback sees
                // the field holding B and returns, leaving the view to B's request.
                if (!TextUtils.equals(imageUrl, NotifyImageView.this.imageUrl)) {
                    FileLog.v(TAG, "Change image url from %s to %s while downloading", imageUrl, NotifyImageView.this.imageUrl);
                    return;
                }

                if (image == null) {
                    // On a null bitmap the ImageView is still made visible with whatever it held
                    // before, and the progress bar is hidden.
                    DebugUtils.safeThrow(TAG, new RuntimeException(), "Error download image %s", imageUrl);
                    imageView.setVisibility(View.VISIBLE);
                    progressBar.delayPending = false;
                    progressBar.setVisibility(View.GONE);
                    return;
                }

                imageView.setImageBitmap(image);
                imageView.setVisibility(View.VISIBLE);
                progressBar.delayPending = false;
                progressBar.setVisibility(View.GONE);
            }
        };
        final WeakImageDownloadListener listener = new WeakImageDownloadListener(imageListener);
        NotificationFactory.get(getContext()).getNotifyDownloadManager().download(imageUrl, listener, messageId);
    }

    public final void initViews(@NonNull Context context, @Nullable AttributeSet attrs, @Nullable Integer style) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without attaching so the XML layout params apply, then added first, so the
        // ImageView added next draws above it.
        progressBar = (ProgressBarWithDelay) inflater.inflate(R.layout.view_progressbar_with_delay, this, false);
        addView(progressBar);
        // Passes the frame's attrs and style to the ImageView as well, so attributes set on this
        // view in XML also reach the image; a null style becomes 0.
        imageView = new ImageView(context, attrs, style == null ? 0 : style);
        imageView.setLayoutParams(new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT)
        );
        addView(imageView);
    }
}
