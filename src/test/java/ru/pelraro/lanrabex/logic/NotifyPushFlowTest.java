/*
 * Drives pushes through the SDK's notification logic in one Robolectric app process. push() builds
 * a payload, sdk.receive hands it to the logic over the bus, and the tests check three things: the
 * shadow notification manager, the per-push logic state from pushState, and the name=value events
 * gathered by listen. Robolectric's clock is moved by hand to expire pushes or pass a content
 * timeout. Each test gets a fresh process: setUp starts the API and only then subscribes to
 * events.
 */
package ru.pelraro.lanrabex.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.List;

import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;
import ru.pelraro.lanrabex.testing.SdkProcess;
import ru.pelraro.lanrabex.ui.activities.NewImageAndTextActivity;
import ru.pelraro.notify.core.utils.components.BusMessageType;

/** The SDK's classes are instrumented so that they read the same clock as Android's. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"app.notify", "ru.pelraro"})
public class NotifyPushFlowTest {

    // The rule starts a loopback API host before each test and ends the SDK process after it, so
    // state never carries between tests.
    @Rule
    public final SdkProcess sdk = new SdkProcess();
    // Filled as name=value by the SDK's task scheduler for the four names subscribed in setUp.
    private List<String> events;

    @Before
    public void setUp() throws Exception {
        // Must run before listen, which reads the task scheduler from the component that start
        // creates.
        sdk.startApi();
        events = sdk.listen("NotifyMessageStateChanged", "Opened", "Pressed", "NotifyMessageDismissed");
    }

    // extra is inserted right after the metadata object, so it must begin with a comma, as in
    // ",\"ttl\":1000,\"issue_time\":1000". A null image drops big_image_url, leaving no content to
    // download. landing picks main (an activity), site (a weblink) or link (a deeplink); the one
    // button always lands on site.
    private String push(String id, String image, String landing, String extra) {
        return "{\"type\":\"notification\",\"metadata\":{\"push_id\":\"" + id + "\"}" + extra + ","
                + "\"notification\":{\"toast\":{\"title\":\"Hi\",\"content\":\"Body\",\"landing\":\"" + landing + "\","
                + (image == null ? "" : "\"big_image_url\":\"" + image + "\",")
                + "\"open_actions\":[{\"type\":\"event\",\"name\":\"Opened\",\"value\":\"1\"}],"
                + "\"buttons\":[{\"text\":\"Go\",\"landing\":\"site\",\"actions\":[{\"type\":\"event\",\"name\":\"Pressed\",\"value\":\"1\"}]}]},"
                + "\"landing\":{\"main\":{\"type\":\"activity\",\"activity\":{\"template\":{\"title\":\"T\",\"content\":\"C\"}}},"
                + "\"site\":{\"type\":\"weblink\",\"weblink\":{\"url\":\"http://127.0.0.1/site\"}},"
                + "\"link\":{\"type\":\"deeplink\",\"deeplink\":{\"url\":\"app://open\"}}}}}";
    }

    // The shadow's size is the number of notifications currently posted.
    private ShadowNotificationManager bar() {
        return shadowOf((NotificationManager) sdk.context.getSystemService(android.content.Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void receivedPushIsShownOnceItsImagesAreDownloaded() throws Exception {
        // The host holds /img answers until imageHold opens and then serves the SDK's icon, so
        // content becomes available.
        sdk.receive(push("p1", sdk.url("/img"), "main", ""));
        sdk.await("notification", () -> bar().size() == 1);

        // The push stays in the logic items after showing, and it passed through
        // WAITING_FOR_CONTENT on the way.
        assertEquals(NotifyLogicStateEnum.NOTIFIED, sdk.pushState("p1"));
        assertTrue(events.toString(), events.contains("NotifyMessageStateChanged=WAITING_FOR_CONTENT"));
    }

    @Test
    public void expiredRestrictedAndTimedOutPushes() throws Exception {
        // expired by ttl: completed, never shown
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        // With issue_time 1000 and ttl 1000 against a clock moved on a minute, the push counts as
        // expired: no logic item is kept and nothing is shown.
        sdk.receive(push("old", null, "main", ",\"ttl\":1000,\"issue_time\":1000"));
        assertNull(sdk.pushState("old"));
        assertEquals(0, bar().size());

        // content that cannot be downloaded is shown when the content timeout alarm fires
        sdk.receive(push("slow", sdk.url("/missing"), "main", ""));
        sdk.await("failed download", () -> events.contains("NotifyMessageStateChanged=WAITING_FOR_CONTENT"));
        assertEquals(NotifyLogicStateEnum.WAITING_FOR_CONTENT, sdk.pushState("slow"));
        // Moves the clock past the content timeout alarm's time.
        ShadowSystemClock.advanceBy(Duration.ofHours(1).plusSeconds(2));
        AlarmManager alarms = sdk.context.getSystemService(AlarmManager.class);
        // Robolectric's alarm manager only records alarms, so the test fires the next one itself.
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        // One notification: the expired push was never shown.
        sdk.await("shown after timeout", () -> bar().size() == 1);
        assertEquals(NotifyLogicStateEnum.NOTIFIED, sdk.pushState("slow"));

        // restricted background optimisation: shown at once in PRE_SHOW
        sdk.component().settings.get().putValue("notify_restrict_background_optimization", 1).commit();
        sdk.receive(push("pre", sdk.url("/img"), "main", ""));
        // Checked without awaiting because post inside receive already idled the SDK's loopers
        // once.
        assertTrue(events.toString(), events.contains("NotifyMessageStateChanged=PRE_SHOW"));
        // Two notifications: slow plus pre.
        sdk.await("pre-shown", () -> bar().size() == 2);
    }

    @Test
    public void tapButtonAndDismissRunTheirLandings() throws Exception {
        sdk.receive(push("t1", null, "main", ""));
        sdk.receive(push("t2", null, "link", ""));
        sdk.receive(push("t3", null, "main", ""));
        sdk.receive(push("t4", null, "main", ""));
        // No image means nothing to wait for, so all four are posted within their receive calls.
        assertEquals(4, bar().size());

        // A null activity_id lets the push's own landing decide. main starts
        // NewImageAndTextActivity carrying activity_id main, and the push stays as LANDED.
        sdk.post(BusMessageType.NOTIFY_MANAGER_OPEN_ACTION, SdkProcess.ids("t1", null));
        Intent landing = sdk.nextStarted();
        assertEquals(NewImageAndTextActivity.class.getName(), landing.getComponent().getClassName());
        assertEquals("main", landing.getStringExtra("activity_id"));
        assertEquals(NotifyLogicStateEnum.LANDED, sdk.pushState("t1"));
        assertTrue(events.contains("Opened=1"));

        // The deeplink landing starts an intent whose data is the deeplink URL, and the push's
        // logic item is removed.
        sdk.post(BusMessageType.NOTIFY_MANAGER_OPEN_ACTION, SdkProcess.ids("t2", null));
        assertEquals("app://open", sdk.nextStarted().getDataString());
        assertNull(sdk.pushState("t2"));

        // button_index 0 selects the only button. Its site landing opens the weblink, and its
        // actions emit Pressed=1.
        Bundle button = SdkProcess.ids("t3", null);
        button.putInt("button_index", 0);
        sdk.post(BusMessageType.NOTIFY_MANAGER_BUTTON_ACTION, button);
        assertEquals("http://127.0.0.1/site", sdk.nextStarted().getDataString());
        assertTrue(events.contains("Pressed=1"));
        assertNull(sdk.pushState("t3"));

        // Dismissing t4 emits NotifyMessageDismissed=Toast. By the end no notification remains
        // from any of the four pushes.
        sdk.post(BusMessageType.NOTIFY_MANAGER_DISMISS_ACTION, SdkProcess.ids("t4", null));
        assertTrue(events.contains("NotifyMessageDismissed=Toast"));
        assertNull(sdk.pushState("t4"));
        assertEquals(0, bar().size());
    }
}
