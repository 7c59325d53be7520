/*
 * Frame that holds a ProgressBarWithDelay, inflated from a layout, beneath an ImageView that fills
 * the whole frame. Its imageUrl, progressBar and imageView fields are public and are changed from
 * outside. NotifyImageView$1 compares imageUrl with its own url, then writes the bitmap into
 * imageView and hides progressBar. Every constructor builds the same two children in the same
 * order, and the progress bar is added first so it is drawn underneath.
 */
package ru.pelraro.lanrabex.ui.views;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;

import ru.pelraro.lanrabex.R;

public class NotifyImageView extends FrameLayout {
	/**
	 * Url the view is currently bound to. A download result is applied only while it still equals
	 * this value, and because TextUtils.equals is used, two nulls count as equal.
	 */
	public String imageUrl = null;

	public ProgressBarWithDelay progressBar;
	public ImageView imageView;

	public NotifyImageView(@NonNull Context context) {
		super(context);
		// attachToRoot is false so that inflate returns the progress bar itself, which the cast
		// needs; with true it would return this frame. The frame still supplies the layout params,
		// and addView attaches the bar.
		progressBar = (ProgressBarWithDelay) LayoutInflater.from(context)
				.inflate(R.layout.view_progressbar_with_delay, this, false);
		addView(progressBar);

		imageView = new ImageView(context, null, 0);
		imageView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(imageView);
	}

	public NotifyImageView(@NonNull Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		progressBar = (ProgressBarWithDelay) LayoutInflater.from(context)
				.inflate(R.layout.view_progressbar_with_delay, this, false);
		addView(progressBar);

		imageView = new ImageView(context, attrs, 0);
		imageView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(imageView);
	}

	public NotifyImageView(@NonNull Context context,
						   @Nullable AttributeSet attrs,
						   int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		progressBar = (ProgressBarWithDelay) LayoutInflater.from(context)
				.inflate(R.layout.view_progressbar_with_delay, this, false);
		addView(progressBar);

		imageView = new ImageView(context, attrs, defStyleAttr);
		imageView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(imageView);
	}

	// url and image are not used
	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	public NotifyImageView(@NonNull Context context,
						   @Nullable AttributeSet attrs,
						   int defStyleAttr,
						   int defStyleRes,
						   String url,
						   ImageView image) {
		super(context, attrs, defStyleAttr, defStyleRes);
		progressBar = (ProgressBarWithDelay) LayoutInflater.from(context)
				.inflate(R.layout.view_progressbar_with_delay, this, false);
		addView(progressBar);

		// The child ImageView receives attrs and defStyleAttr but not defStyleRes.
		imageView = new ImageView(context, attrs, defStyleAttr);
		imageView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(imageView);
	}
}
