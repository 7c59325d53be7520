/*
 * Runnable that makes its progress bar visible only if the bar's delayElapsed flag is still true
 * when it runs. If the flag has been cleared, it does nothing.
 */
package ru.pelraro.lanrabex.ui.views;

import android.view.View;

public final class ProgressBarWithDelay$1 implements Runnable {
	final ProgressBarWithDelay progressBar;

	public ProgressBarWithDelay$1(ProgressBarWithDelay progressBar) {
		super();
		this.progressBar = progressBar;
	}

	@Override
	public final void run() {
		if (progressBar.delayElapsed) {
			progressBar.setVisibility(View.VISIBLE);
		}
	}
}
