/*
 * Progress bar that starts hidden in every constructor. It carries public state for delayed
 * showing: a delay length in milliseconds and a flag that ProgressBarWithDelay$1 checks before
 * making the bar visible.
 */
package ru.pelraro.lanrabex.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class ProgressBarWithDelay extends ProgressBar {
	public long delayMillis = 3000;
	public boolean delayElapsed = false;

	public ProgressBarWithDelay(Context context) {
		super(context);
		setVisibility(GONE);
	}

	public ProgressBarWithDelay(Context context, AttributeSet attrs) {
		super(context, attrs);
		setVisibility(GONE);
	}

	public ProgressBarWithDelay(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		setVisibility(GONE);
	}
}
