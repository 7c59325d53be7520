package ru.pelraro.lanrabex.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import ru.pelraro.lanrabex.api.NotificationFactory;
import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;
import ru.pelraro.lanrabex.ui.activities.NewImageAndTextActivity;
import ru.pelraro.lanrabex.ui.views.NotifyBannerView;
import ru.pelraro.notify.core.utils.components.BusMessageType;

/** The SDK's classes are instrumented so that they read the same clock as Android's. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"app.notify", "ru.pelraro"})
public class NotifyInAppBannerFlowTest {

    private static final String[] FEATURES = {"notify_use_inapp", "notify_use_banner", "notify_keep_toast"};

    private final LogicFlowHarness h = new LogicFlowHarness();

    @Before
    public void setUp() throws Exception {
        h.startServer();
        h.startSdk(FEATURES);
    }

    @After
    public void tearDown() {
        h.stop();
    }

    private String inApp(String id) {
        return "{\"type\":\"inapp\",\"metadata\":{\"message_id\":\"" + id + "\"},\"inapp\":{\"timestamp\":1,"
                + "\"inapp_landing\":\"main\",\"trigger_mode\":\"all\",\"show_count_limit\":5,\"show_count_period\":60000,"
                + "\"trigger_events\":[{\"name\":\"Buy\"},{\"name\":\"Pay\"}],"
                + "\"landing\":{\"main\":{\"type\":\"activity\",\"activity\":{\"template\":{\"title\":\"T\",\"image_url\":\""
                + h.url("/img") + "\"}}}}}}";
    }

    private String banner(String id) {
        return "{\"type\":\"banner\",\"metadata\":{\"message_id\":\"" + id + "\"},\"banner\":{\"timestamp\":1,"
                + "\"icons\":[{\"icon_url\":\"" + h.url("/img") + "\",\"landingId\":\"link\","
                + "\"open_actions\":[{\"type\":\"event\",\"name\":\"IconTap\",\"value\":\"1\"}]}],"
                + "\"landings\":{\"link\":{\"type\":\"deeplink\",\"deeplink\":{\"url\":\"app://banner\"}}}}}";
    }

    private NotifyLogicStateEnum inAppState(String id) {
        BaseNotifyLogic logic = h.manager().inAppManager.inAppItems.get(id);
        return logic == null ? null : logic.getData().getState();
    }

    private NotifyLogicStateEnum bannerState(String id) {
        BaseNotifyLogic logic = h.manager().bannerManager.bannerItems.get(id);
        return logic == null ? null : logic.getData().getState();
    }

    @Test
    public void inAppLandsOnceAllItsTriggerEventsFiredAndWaitsAgainAfterwards() throws Exception {
        // the global pause between in-app shows has passed
        ShadowSystemClock.advanceBy(Duration.ofMinutes(6));
        h.foreground();
        h.receive(inApp("i1"));
        h.await("images", () -> inAppState("i1") == NotifyLogicStateEnum.WAITING_FOR_CONTENT_AND_EVENT);

        NotificationFactory.get(h.context).collectEvent("Buy");
        h.idle();
        assertEquals(NotifyLogicStateEnum.WAITING_FOR_CONTENT_AND_EVENT, inAppState("i1"));

        NotificationFactory.get(h.context).collectEvent("Pay");
        h.await("landing", () -> inAppState("i1") == NotifyLogicStateEnum.LANDED);
        Intent landing = h.nextStarted();
        assertEquals(NewImageAndTextActivity.class.getName(), landing.getComponent().getClassName());
        assertEquals("i1", landing.getStringExtra("notification_id"));

        h.post(BusMessageType.NOTIFY_MANAGER_LANDING_CLOSED, LogicFlowHarness.ids("i1", "main"));
        assertEquals(NotifyLogicStateEnum.WAITING_FOR_CONTENT_AND_EVENT, inAppState("i1"));
    }

    @Test
    public void landedBannerIsHandedToItsViewAndItsIconTapRunsTheLanding() throws Exception {
        Activity activity = h.foreground();
        h.receive(banner("b1"));
        h.await("banner landed", () -> bannerState("b1") == NotifyLogicStateEnum.LANDED);

        NotifyBannerView view = new NotifyBannerView(activity);
        view.initBanner();
        h.idle();
        view.performClick();
        h.idle();

        assertEquals("app://banner", h.nextStarted().getDataString());
        assertTrue(h.events.contains("IconTap=1"));
        assertEquals(NotifyLogicStateEnum.LANDED, bannerState("b1"));
    }

    @Test
    public void storedLogicsRestartInTheirStoredStates() throws Exception {
        h.receive("{\"type\":\"notification\",\"metadata\":{\"push_id\":\"r1\"},\"notification\":{"
                + "\"toast\":{\"title\":\"Hi\",\"content\":\"Body\",\"landing\":\"dismiss\"},\"landing\":{}}}");
        h.receive(inApp("i1"));
        h.await("stored", () -> h.pushState("r1") == NotifyLogicStateEnum.NOTIFIED
                && inAppState("i1") == NotifyLogicStateEnum.WAITING_FOR_CONTENT_AND_EVENT);
        NotificationManager bar = (NotificationManager) h.context.getSystemService(Context.NOTIFICATION_SERVICE);
        bar.cancelAll();

        h.startSdk(FEATURES);

        assertEquals(NotifyLogicStateEnum.NOTIFIED, h.pushState("r1"));
        assertEquals(1, shadowOf(bar).size());
        assertEquals(NotifyLogicStateEnum.WAITING_FOR_CONTENT_AND_EVENT, inAppState("i1"));
    }

    @Test
    public void userIdChangeRemovesInAppsAndBanners() throws Exception {
        h.receive(inApp("i1"));
        h.receive(banner("b1"));
        h.await("both", () -> inAppState("i1") != null && bannerState("b1") != null);

        NotificationFactory.get(h.context).setUserId("user-2", false);
        h.idle();

        assertNull(inAppState("i1"));
        assertNull(bannerState("b1"));
        assertTrue(h.manager().inAppManager.inAppData.isEmpty());
        assertTrue(h.manager().bannerManager.bannerData.isEmpty());
    }
}
