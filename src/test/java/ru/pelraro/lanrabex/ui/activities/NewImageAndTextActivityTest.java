/*
 * Robolectric tests for NewImageAndTextActivity, driven entirely through the SDK message bus.
 * setUp starts the API, records every bus message type and builds a landed push from the PUSH
 * template. It then answers each NOTIFY_MANAGER_REQUEST_DATA by passing the current `landed`
 * message to the receiver carried in that request. open() launches the screen for notification p1
 * and landing l1 and waits until it either renders or finishes. Each test then triggers a user or
 * lifecycle action and awaits the recorded message that action posts. Because `landed` is read
 * only when the request arrives, a test can replace it before calling open() to feed a different
 * message.
 */
package ru.pelraro.lanrabex.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Spanned;
import android.view.View;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;

import receivers.GcmMessageReceiver;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.testing.SdkProcess;
import ru.pelraro.notify.core.api.InternalFactory;
import ru.pelraro.notify.core.utils.components.BusMessageType;
import ru.pelraro.notify.core.utils.components.MessageBusUtils;
import torbenix.UrlClickSpan;

@RunWith(RobolectricTestRunner.class)
public class NewImageAndTextActivityTest {

    /**
     * Single-quoted JSON template whose %s takes the image URL. It holds one landing, l1, with
     * HTML title and content and four buttons. The tests expect the markup stripped to "Hello" and
     * "Read more", with the link kept as a UrlClickSpan.
     */
    private static final String PUSH = "{'type':'notification','notification':{'landing':{'l1':{'type':'activity',"
            + "'activity':{'template':{'title':'<b>Hello</b>','content':'Read <a href=https://example.org/offer>more</a>',"
            + "'image_url':'%s','colors':{'accent':'#FF1565C0'}},"
            + "'buttons':[{'text':'One'},{'text':'Two'},{'text':'Three'},{'text':'Four'}]}}}}}";

    @Rule
    public final SdkProcess sdk = new SdkProcess();
    /**
     * Volatile so that a value assigned by a test is seen by the bus handler registered in setUp.
     */
    private volatile NotifyGcmMessage landed;

    @Before
    public void setUp() throws Exception {
        sdk.startApi();
        // Recording all types lets any test await whichever message it checks, including ones
        // posted before it starts waiting.
        sdk.record(BusMessageType.values());
        landed = SdkProcess.message(String.format(PUSH, sdk.url("/img.png")), "{'push_id':'p1'}");
        // the SDK's data request is answered as a LANDED state does
        InternalFactory.getCommonApi(sdk.context).getBus().register(
                Collections.singletonList(BusMessageType.NOTIFY_MANAGER_REQUEST_DATA), msg -> {
                    // Argument 1 of the data request is the receiver awaiting the message; handing
                    // it `landed` makes the SDK behave as if the push had already landed.
                    MessageBusUtils.getArg(msg, GcmMessageReceiver.class, 1).onReceive(landed);
                    return false;
                });
    }

    private ActivityController<NewImageAndTextActivity> open() throws Exception {
        Intent intent = new Intent().putExtra("notification_id", "p1").putExtra("activity_id", "l1");
        ActivityController<NewImageAndTextActivity> controller =
                Robolectric.buildActivity(NewImageAndTextActivity.class, intent).setup();
        NewImageAndTextActivity activity = controller.get();
        // Waiting also on isFinishing lets open() return in the failure test, where the screen
        // closes instead of filling its title.
        sdk.await("the landing", () -> activity.titleTextView.getText().length() > 0 || activity.isFinishing());
        return controller;
    }

    private Bundle awaitBundle(BusMessageType type) throws Exception {
        return MessageBusUtils.getArg(sdk.awaitRecorded(type), Bundle.class);
    }

    @Test
    public void rendersThePushLandingAndAButtonPostsItsIndexAndCloses() throws Exception {
        NewImageAndTextActivity activity = open().get();

        // The data request's first argument is the notification id taken from the intent's
        // notification_id extra.
        assertEquals("p1", MessageBusUtils.getArg(sdk.awaitRecorded(BusMessageType.NOTIFY_MANAGER_REQUEST_DATA), String.class, 0));
        sdk.awaitRecorded(BusMessageType.NOTIFY_MANAGER_OPEN_ACTION);
        assertFalse(activity.isFinishing());
        assertEquals("Hello", activity.titleTextView.getText().toString());
        assertEquals("Read more", activity.richTextView.getText().toString());
        assertEquals("One", activity.buttons[0].getText().toString());
        assertEquals("Three", activity.buttons[2].getText().toString());
        assertEquals(View.VISIBLE, activity.buttons[2].getVisibility());
        sdk.await("the image", () -> activity.imageView.imageView.getVisibility() == View.VISIBLE);
        // A width of 24, the size the served image is expected to have, shows that the downloaded
        // image and not a placeholder reached the view.
        assertEquals(24, activity.imageView.imageView.getDrawable().getIntrinsicWidth());

        // The second button has index 1, so the posted bundle must carry button_index 1.
        activity.buttons[1].performClick();

        Bundle button = awaitBundle(BusMessageType.NOTIFY_MANAGER_BUTTON_ACTION);
        assertEquals("p1", button.getString("notification_id"));
        assertEquals("l1", button.getString("activity_id"));
        assertEquals(1, button.getInt("button_index"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closeButtonBackAndLinkPostTheirMessagesAndClose() throws Exception {
        NewImageAndTextActivity closed = open().get();
        closed.closeButton.performClick();
        assertEquals("l1", awaitBundle(BusMessageType.NOTIFY_MANAGER_DISMISS_ACTION).getString("activity_id"));
        assertTrue(closed.isFinishing());

        // Clearing the record makes the next awaitBundle find the back-press dismiss; otherwise it
        // could return the dismiss already recorded from the close button.
        sdk.recorded.clear();
        NewImageAndTextActivity backed = open().get();
        backed.onBackPressed();
        assertEquals("p1", awaitBundle(BusMessageType.NOTIFY_MANAGER_DISMISS_ACTION).getString("notification_id"));
        assertTrue(backed.isFinishing());

        NewImageAndTextActivity linked = open().get();
        Spanned content = (Spanned) linked.richTextView.getText();
        // Calls the link span's onClick directly, as a tap on "more" would, so the URL-click
        // message carries that span's URL as argument 1.
        content.getSpans(0, content.length(), UrlClickSpan.class)[0].onClick(linked.richTextView);
        Message click = sdk.awaitRecorded(BusMessageType.NOTIFY_MANAGER_URL_CLICK_ACTION);
        assertEquals("l1", MessageBusUtils.getArg(click, Bundle.class, 0).getString("activity_id"));
        assertEquals("https://example.org/offer", MessageBusUtils.getArg(click, String.class, 1));
        assertTrue(linked.isFinishing());
    }

    @Test
    public void landingClosedWithoutAUserActionPostsLandingClosed() throws Exception {
        // Running the lifecycle to destroy without any tap is the case that must post
        // LANDING_CLOSED rather than a dismiss.
        open().pause().stop().destroy();

        assertEquals("p1", awaitBundle(BusMessageType.NOTIFY_MANAGER_LANDING_CLOSED).getString("notification_id"));
    }

    @Test
    public void missingOrWrongMessageClosesTheScreenAndReportsTheRenderFailure() throws Exception {
        // Push id "other" does not match the intent's p1, and the notification has no landings;
        // either way the screen must finish.
        landed = SdkProcess.message("{'type':'notification','notification':{}}", "{'push_id':'other'}");
        assertTrue(open().get().isFinishing());

        // Matching id but a non-notification type: the screen finishes and reports
        // LANDING_RENDER_FAILED with the intent's id p1.
        landed = SdkProcess.message("{'type':'ping'}", "{'push_id':'p1'}");
        assertTrue(open().get().isFinishing());
        assertEquals("p1", MessageBusUtils.getArg(sdk.awaitRecorded(BusMessageType.NOTIFY_MANAGER_LANDING_RENDER_FAILED), String.class));
    }
}
