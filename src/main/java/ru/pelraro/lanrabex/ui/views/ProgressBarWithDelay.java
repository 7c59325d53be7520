/*
 * A ProgressBar that starts hidden and carries a delayPending flag, which NotifyImageView sets
 * while a delayed show is scheduled and clears when loading ends.
 */
package ru.pelraro.lanrabex.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class ProgressBarWithDelay extends ProgressBar {

    public boolean delayPending = false;

    {
        // Runs after ProgressBar's constructor in each constructor, so every instance begins GONE.
        hide();
    }

    public ProgressBarWithDelay(Context context) {
        super(context);
    }

    public ProgressBarWithDelay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProgressBarWithDelay(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public final void hide() {
        this.setVisibility(GONE);
    }
}
