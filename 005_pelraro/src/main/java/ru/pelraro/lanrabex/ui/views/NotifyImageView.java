/*
 * A frame holding an image view over a delayed progress bar, whose public fields
 * ImageUrlBitmapCallback uses. Every constructor builds the same two children: the progress bar,
 * inflated from a layout, and an ImageView filling the frame. The ImageView is added second, so it
 * draws above the bar.
 */
package ru.pelraro.lanrabex.ui.views;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import ru.pelraro.lanrabex.R;

public class NotifyImageView extends FrameLayout {

    /**
     * Compared by ImageUrlBitmapCallback with the URL a load was started for; a result is applied
     * only while the two match.
     */
    public String imageUrl = null;

    public ProgressBarWithDelay progressBar;
    public ImageView imageView;

    public NotifyImageView(@NonNull Context context) {
        super(context);
        // Inflating with this view as parent but attachToRoot false gives the bar frame layout
        // params from its XML; addView then attaches it once.
        progressBar = (ProgressBarWithDelay) LayoutInflater.from(context)
            .inflate(R.layout.view_progressbar_with_delay, this, false);
        this.addView(progressBar);
        imageView = new ImageView(context, null, 0);
        imageView.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        this.addView(imageView);
    }

    public NotifyImageView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        progressBar = (ProgressBarWithDelay) LayoutInflater.from(context)
            .inflate(R.layout.view_progressbar_with_delay, this, false);
        this.addView(progressBar);
        // The same attrs go to the inner ImageView, so attributes on this view's XML tag are also
        // applied to the image.
        imageView = new ImageView(context, attrs, 0);
        imageView.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        this.addView(imageView);
    }

    public NotifyImageView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        progressBar = (ProgressBarWithDelay) LayoutInflater.from(context)
            .inflate(R.layout.view_progressbar_with_delay, this, false);
        this.addView(progressBar);
        imageView = new ImageView(context, attrs, defStyleAttr);
        imageView.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        this.addView(imageView);
    }

    /**
     * The four-argument FrameLayout constructor exists only from API 21, hence the annotation.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public NotifyImageView(
        @NonNull Context context,
        @Nullable AttributeSet attrs,
        int defStyleAttr,
        int defStyleRes,
        String debugViewId,
        ImageView imageView
    ) {
        super(context, attrs, defStyleAttr, defStyleRes);
        progressBar = (ProgressBarWithDelay) LayoutInflater.from(context)
            .inflate(R.layout.view_progressbar_with_delay, this, false);
        this.addView(progressBar);
        // The this prefix is needed because a parameter of the same name shadows the field.
        this.imageView = new ImageView(context, attrs, defStyleAttr);
        this.imageView.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        this.addView(this.imageView);
    }

}
