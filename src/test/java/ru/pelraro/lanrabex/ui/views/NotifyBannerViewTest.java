/*
 * Tests NotifyBannerView against a running SDK instance, recording only
 * NOTIFY_MANAGER_ICON_ACTION. It feeds the view's bus listener a landed banner message, waits for
 * the icon to load, then taps the view and checks the bundle posted. Finally it asks initBanner
 * for the current banner; because none has landed in the SDK, the view must end up GONE.
 */
package ru.pelraro.lanrabex.ui.views;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.pelraro.lanrabex.testing.SdkProcess;
import ru.pelraro.notify.core.utils.components.BusMessageType;
import ru.pelraro.notify.core.utils.components.MessageBusUtils;

@RunWith(RobolectricTestRunner.class)
public class NotifyBannerViewTest {

    @Rule
    public final SdkProcess sdk = new SdkProcess();
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        sdk.startApi();
        sdk.record(BusMessageType.NOTIFY_MANAGER_ICON_ACTION);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void showsTheLandedIconHidesWithoutOneAndPostsIconActionOnTap() throws Exception {
        NotifyBannerView banner = new NotifyBannerView(activity);
        activity.setContentView(banner);

        // What NotifyBannerManager hands the receiver for a LANDED banner.
        banner.busListener.onReceive(SdkProcess.message("{'type':'banner','banner':{'icons':[{'icon_url':'"
                + sdk.url("/img.png") + "','landingId':'l7'}],'landings':{}}}", "{'message_id':'b1'}"));
        // Loading is asynchronous, so the test polls until the image view turns visible before
        // checking the drawable's width of 24.
        sdk.await("the icon", () -> banner.imageView.getVisibility() == View.VISIBLE);
        assertEquals(24, banner.imageView.getDrawable().getIntrinsicWidth());

        // A tap posts ICON_ACTION whose bundle maps the message_id b1 to notification_id and the
        // icon's landingId l7 to activity_id.
        banner.performClick();
        Bundle icon = MessageBusUtils.getArg(sdk.awaitRecorded(BusMessageType.NOTIFY_MANAGER_ICON_ACTION), Bundle.class);
        assertEquals("b1", icon.getString("notification_id"));
        assertEquals("l7", icon.getString("activity_id"));

        // No banner has landed in the SDK, so its banner manager answers with none.
        banner.initBanner();
        sdk.await("no banner", () -> banner.getVisibility() == View.GONE);
    }
}
