/*
 * Delayed task that shows the progress bar only if its delayPending flag is still set when the
 * task runs.
 */
package progress;

import android.view.View;
import android.widget.ProgressBar;

import ru.pelraro.lanrabex.ui.views.ProgressBarWithDelay;

public class ProgressShowRunnable implements Runnable {

    public final ProgressBarWithDelay progressBar;

    public ProgressShowRunnable(ProgressBarWithDelay progressBar) {
        this.progressBar = progressBar;
    }

    @Override
    public void run() {
        ProgressBar pb = progressBar;
        // If the delay was cancelled before this ran, the flag is clear and the bar stays as it
        // is.
        if (progressBar.delayPending) {
            pb.setVisibility(View.VISIBLE);
        }
    }
}
