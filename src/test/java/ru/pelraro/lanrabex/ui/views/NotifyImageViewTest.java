package ru.pelraro.lanrabex.ui.views;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import ru.pelraro.lanrabex.ui.UiTestSupport;
@RunWith(RobolectricTestRunner.class)
public class NotifyImageViewTest {

    private UiTestSupport support;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        support = new UiTestSupport();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        support.stop();
    }

    @Test
    public void showsTheProgressBarAfterThreeSecondsAndThenTheDownloadedImage() throws Exception {
        NotifyImageView view = new NotifyImageView(activity);
        activity.setContentView(view);

        view.setImageUrl(support.url("/img.png"), "m1");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertEquals(View.GONE, view.progressBar.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(View.VISIBLE, view.progressBar.getVisibility());
        assertEquals(View.GONE, view.imageView.getVisibility());

        support.imageRelease.countDown();
        UiTestSupport.idleUntil(() -> view.imageView.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, view.progressBar.getVisibility());
        assertEquals(24, view.imageView.getDrawable().getIntrinsicWidth());
    }
}
