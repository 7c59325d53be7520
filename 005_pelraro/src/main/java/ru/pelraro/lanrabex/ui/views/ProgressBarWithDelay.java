/*
 * A progress bar that always starts GONE, whatever its XML says, because each constructor sets
 * visibility after the superclass has applied the attributes.
 */
package ru.pelraro.lanrabex.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

public class ProgressBarWithDelay extends ProgressBar {

    private final long delayMillis = 3000;
    /**
     * Read by DelayedVisibilityRunnable and cleared by ImageUrlBitmapCallback once the image is
     * handled.
     */
    public boolean visibleAfterDelay = false;

    public ProgressBarWithDelay(Context context) {
        super(context);
        setVisibility(View.GONE);
    }

    public ProgressBarWithDelay(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(View.GONE);
    }

    public ProgressBarWithDelay(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setVisibility(View.GONE);
    }

}
