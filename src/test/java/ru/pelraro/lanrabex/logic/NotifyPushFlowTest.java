package ru.pelraro.lanrabex.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;
import ru.pelraro.lanrabex.ui.activities.NewImageAndTextActivity;
import ru.pelraro.notify.core.utils.components.BusMessageType;

/** The SDK's classes are instrumented so that they read the same clock as Android's. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"app.notify", "ru.pelraro"})
public class NotifyPushFlowTest {

    private final LogicFlowHarness h = new LogicFlowHarness();

    @Before
    public void setUp() throws Exception {
        h.startServer();
        h.startSdk();
    }

    @After
    public void tearDown() {
        h.stop();
    }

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

    private ShadowNotificationManager bar() {
        return shadowOf((NotificationManager) h.context.getSystemService(android.content.Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void receivedPushIsShownOnceItsImagesAreDownloaded() throws Exception {
        h.receive(push("p1", h.url("/img"), "main", ""));
        h.await("notification", () -> bar().size() == 1);

        assertEquals(NotifyLogicStateEnum.NOTIFIED, h.pushState("p1"));
        assertTrue(h.events.toString(), h.events.contains("NotifyMessageStateChanged=WAITING_FOR_CONTENT"));
    }

    @Test
    public void expiredRestrictedAndTimedOutPushes() throws Exception {
        // expired by ttl: completed, never shown
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        h.receive(push("old", null, "main", ",\"ttl\":1000,\"issue_time\":1000"));
        assertNull(h.pushState("old"));
        assertEquals(0, bar().size());

        // content that cannot be downloaded is shown when the content timeout alarm fires
        h.receive(push("slow", h.url("/missing"), "main", ""));
        h.await("failed download", () -> h.events.contains("NotifyMessageStateChanged=WAITING_FOR_CONTENT"));
        assertEquals(NotifyLogicStateEnum.WAITING_FOR_CONTENT, h.pushState("slow"));
        ShadowSystemClock.advanceBy(Duration.ofHours(1).plusSeconds(2));
        AlarmManager alarms = h.context.getSystemService(AlarmManager.class);
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        h.await("shown after timeout", () -> bar().size() == 1);
        assertEquals(NotifyLogicStateEnum.NOTIFIED, h.pushState("slow"));

        // restricted background optimisation: shown at once in PRE_SHOW
        h.component.settings.get().putValue("notify_restrict_background_optimization", 1).commit();
        h.receive(push("pre", h.url("/img"), "main", ""));
        assertTrue(h.events.toString(), h.events.contains("NotifyMessageStateChanged=PRE_SHOW"));
        h.await("pre-shown", () -> bar().size() == 2);
    }

    @Test
    public void tapButtonAndDismissRunTheirLandings() throws Exception {
        h.receive(push("t1", null, "main", ""));
        h.receive(push("t2", null, "link", ""));
        h.receive(push("t3", null, "main", ""));
        h.receive(push("t4", null, "main", ""));
        assertEquals(4, bar().size());

        h.post(BusMessageType.NOTIFY_MANAGER_OPEN_ACTION, LogicFlowHarness.ids("t1", null));
        Intent landing = h.nextStarted();
        assertEquals(NewImageAndTextActivity.class.getName(), landing.getComponent().getClassName());
        assertEquals("main", landing.getStringExtra("activity_id"));
        assertEquals(NotifyLogicStateEnum.LANDED, h.pushState("t1"));
        assertTrue(h.events.contains("Opened=1"));

        h.post(BusMessageType.NOTIFY_MANAGER_OPEN_ACTION, LogicFlowHarness.ids("t2", null));
        assertEquals("app://open", h.nextStarted().getDataString());
        assertNull(h.pushState("t2"));

        Bundle button = LogicFlowHarness.ids("t3", null);
        button.putInt("button_index", 0);
        h.post(BusMessageType.NOTIFY_MANAGER_BUTTON_ACTION, button);
        assertEquals("http://127.0.0.1/site", h.nextStarted().getDataString());
        assertTrue(h.events.contains("Pressed=1"));
        assertNull(h.pushState("t3"));

        h.post(BusMessageType.NOTIFY_MANAGER_DISMISS_ACTION, LogicFlowHarness.ids("t4", null));
        assertTrue(h.events.contains("NotifyMessageDismissed=Toast"));
        assertNull(h.pushState("t4"));
        assertEquals(0, bar().size());
    }
}
