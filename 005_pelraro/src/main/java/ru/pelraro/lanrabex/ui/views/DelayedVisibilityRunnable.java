/*
 * When run, shows the progress bar only if its visibleAfterDelay flag is still true.
 * ImageUrlBitmapCallback clears that flag once a load finishes, so a later run leaves the bar
 * hidden.
 */
package ru.pelraro.lanrabex.ui.views;

import android.view.View;

public final class DelayedVisibilityRunnable implements Runnable {

    final ProgressBarWithDelay progressBar;

    public DelayedVisibilityRunnable(ProgressBarWithDelay progressBar) {
        this.progressBar = progressBar;
    }

    @Override
    public final void run() {
        if (progressBar.visibleAfterDelay) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }
}
