/*
 * Checks the loading states of NotifyImageView against a clock Robolectric controls. The latch is
 * installed before startApi so that serving the image waits until the test releases it. The
 * progress bar must stay hidden for the first 2900 ms of main-looper time and appear at exactly
 * 3000 ms, while the image view is still GONE. After the latch is released, the image must show
 * and the progress bar hide again.
 */
package ru.pelraro.lanrabex.ui.views;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import ru.pelraro.lanrabex.testing.SdkProcess;

@RunWith(RobolectricTestRunner.class)
public class NotifyImageViewTest {

    @Rule
    public final SdkProcess sdk = new SdkProcess();
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        sdk.imageHold = new CountDownLatch(1);
        sdk.startApi();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void showsTheProgressBarAfterThreeSecondsAndThenTheDownloadedImage() throws Exception {
        NotifyImageView view = new NotifyImageView(activity);
        activity.setContentView(view);

        view.setImageUrl(sdk.url("/img.png"), "m1");
        // Advances the main looper by 2900 ms, just short of the 3000 ms threshold, so the
        // progress bar must still be hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertEquals(View.GONE, view.progressBar.getVisibility());
        // 100 ms more reaches 3000 ms in total, at which point the bar must be visible while the
        // image is still held.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(View.VISIBLE, view.progressBar.getVisibility());
        assertEquals(View.GONE, view.imageView.getVisibility());

        // Releases the held image response; only after this can the download finish and swap the
        // progress bar for the image.
        sdk.imageHold.countDown();
        sdk.await("the image", () -> view.imageView.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, view.progressBar.getVisibility());
        assertEquals(24, view.imageView.getDrawable().getIntrinsicWidth());
    }
}
