/*
 * Tests the lifecycles of in-app, banner and notification logics inside a running SDK. The rule
 * starts the API with three feature flags, and the IconTap event is listened for. Messages go in
 * through sdk.receive. Each logic's state is read by id from the in-app or banner manager's item
 * map and awaited with sdk.await until it reaches the expected value. foreground() resumes a plain
 * activity so the SDK has one to show on, and sdk.run(0) runs queued work before synchronous
 * checks.
 */
package ru.pelraro.lanrabex.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.List;

import ru.pelraro.lanrabex.api.NotificationFactory;
import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;
import ru.pelraro.lanrabex.testing.SdkProcess;
import ru.pelraro.lanrabex.ui.activities.NewImageAndTextActivity;
import ru.pelraro.lanrabex.ui.views.NotifyBannerView;
import ru.pelraro.notify.core.utils.components.BusMessageType;

/** The SDK's classes are instrumented so that they read the same clock as Android's. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"app.notify", "ru.pelraro"})
public class NotifyInAppBannerFlowTest {

    // The features passed to startApi, both at setup and when the SDK is restarted.
    private static final String[] FEATURES = {"notify_use_inapp", "notify_use_banner", "notify_keep_toast"};

    @Rule
    public final SdkProcess sdk = new SdkProcess();
    // IconTap events, collected as name=value strings.
    private List<String> events;

    @Before
    public void setUp() throws Exception {
        sdk.startApi(FEATURES);
        events = sdk.listen("IconTap");
    }

    // In-app that needs both Buy and Pay (trigger_mode all), shows up to 5 times per 60000 ms, and
    // lands on the activity landing main with an image from the test server.
    private String inApp(String id) {
        return "{\"type\":\"inapp\",\"metadata\":{\"message_id\":\"" + id + "\"},\"inapp\":{\"timestamp\":1,"
                + "\"inapp_landing\":\"main\",\"trigger_mode\":\"all\",\"show_count_limit\":5,\"show_count_period\":60000,"
                + "\"trigger_events\":[{\"name\":\"Buy\"},{\"name\":\"Pay\"}],"
                + "\"landing\":{\"main\":{\"type\":\"activity\",\"activity\":{\"template\":{\"title\":\"T\",\"image_url\":\""
                + sdk.url("/img") + "\"}}}}}}";
    }

    private String banner(String id) {
        return "{\"type\":\"banner\",\"metadata\":{\"message_id\":\"" + id + "\"},\"banner\":{\"timestamp\":1,"
                + "\"icons\":[{\"icon_url\":\"" + sdk.url("/img") + "\",\"landingId\":\"link\","
                + "\"open_actions\":[{\"type\":\"event\",\"name\":\"IconTap\",\"value\":\"1\"}]}],"
                + "\"landings\":{\"link\":{\"type\":\"deeplink\",\"deeplink\":{\"url\":\"app://banner\"}}}}}";
    }

    // Null when no logic exists for the id, which the user-change test uses to prove removal.
    private NotifyLogicStateEnum inAppState(String id) {
        BaseNotifyLogic logic = sdk.component().notifyManager.get().inAppManager.inAppItems.get(id);
        return logic == null ? null : logic.getData().getState();
    }

    private NotifyLogicStateEnum bannerState(String id) {
        BaseNotifyLogic logic = sdk.component().notifyManager.get().bannerManager.bannerItems.get(id);
        return logic == null ? null : logic.getData().getState();
    }

    // A resumed plain Activity gives the SDK a foreground screen, and running queued work lets it
    // notice.
    private Activity foreground() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        sdk.run(0);
        return activity;
    }

    @Test
    public void inAppLandsOnceAllItsTriggerEventsFiredAndWaitsAgainAfterwards() throws Exception {
        // the global pause between in-app shows has passed
        ShadowSystemClock.advanceBy(Duration.ofMinutes(6));
        // A foreground activity is needed for the landing to start.
        foreground();
        sdk.receive(inApp("i1"));
        // Waits until the logic reaches WAITING_FOR_CONTENT_AND_EVENT.
        sdk.await("images", () -> inAppState("i1") == NotifyLogicStateEnum.WAITING_FOR_CONTENT_AND_EVENT);

        NotificationFactory.get(sdk.context).collectEvent("Buy");
        sdk.run(0);
        // Buy alone does not satisfy trigger_mode all, so the state does not change.
        assertEquals(NotifyLogicStateEnum.WAITING_FOR_CONTENT_AND_EVENT, inAppState("i1"));

        NotificationFactory.get(sdk.context).collectEvent("Pay");
        // Pay completes the set of triggers and the in-app lands.
        sdk.await("landing", () -> inAppState("i1") == NotifyLogicStateEnum.LANDED);
        Intent landing = sdk.nextStarted();
        assertEquals(NewImageAndTextActivity.class.getName(), landing.getComponent().getClassName());
        // The landing intent names the in-app by its id.
        assertEquals("i1", landing.getStringExtra("notification_id"));

        // Closing the landing main of i1 sends the logic back to waiting, so it can show again
        // within its count limit.
        sdk.post(BusMessageType.NOTIFY_MANAGER_LANDING_CLOSED, SdkProcess.ids("i1", "main"));
        assertEquals(NotifyLogicStateEnum.WAITING_FOR_CONTENT_AND_EVENT, inAppState("i1"));
    }

    @Test
    public void landedBannerIsHandedToItsViewAndItsIconTapRunsTheLanding() throws Exception {
        // The banner view needs an activity as its context.
        Activity activity = foreground();
        sdk.receive(banner("b1"));
        sdk.await("banner landed", () -> bannerState("b1") == NotifyLogicStateEnum.LANDED);

        NotifyBannerView view = new NotifyBannerView(activity);
        // initBanner and the following run let the view pick up the landed banner.
        view.initBanner();
        sdk.run(0);
        // The tap runs the banner's open actions and landing: the IconTap event and the deeplink.
        view.performClick();
        sdk.run(0);

        assertEquals("app://banner", sdk.nextStarted().getDataString());
        assertTrue(events.contains("IconTap=1"));
        // The banner stays LANDED after the tap.
        assertEquals(NotifyLogicStateEnum.LANDED, bannerState("b1"));
    }

    @Test
    public void storedLogicsRestartInTheirStoredStates() throws Exception {
        sdk.receive("{\"type\":\"notification\",\"metadata\":{\"push_id\":\"r1\"},\"notification\":{"
                + "\"toast\":{\"title\":\"Hi\",\"content\":\"Body\",\"landing\":\"dismiss\"},\"landing\":{}}}");
        sdk.receive(inApp("i1"));
        sdk.await("stored", () -> sdk.pushState("r1") == NotifyLogicStateEnum.NOTIFIED
                && inAppState("i1") == NotifyLogicStateEnum.WAITING_FOR_CONTENT_AND_EVENT);
        NotificationManager bar = (NotificationManager) sdk.context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears the status bar so that the count after restart shows the notification was posted
        // again.
        bar.cancelAll();

        // Restarting the API reloads the stored logics.
        sdk.startApi(FEATURES);

        assertEquals(NotifyLogicStateEnum.NOTIFIED, sdk.pushState("r1"));
        // The restored NOTIFIED notification is back in the status bar.
        assertEquals(1, shadowOf(bar).size());
        assertEquals(NotifyLogicStateEnum.WAITING_FOR_CONTENT_AND_EVENT, inAppState("i1"));
    }

    @Test
    public void userIdChangeRemovesInAppsAndBanners() throws Exception {
        sdk.receive(inApp("i1"));
        sdk.receive(banner("b1"));
        sdk.await("both", () -> inAppState("i1") != null && bannerState("b1") != null);

        // Changing the user id drops the stored in-apps and banners.
        NotificationFactory.get(sdk.context).setUserId("user-2", false);
        sdk.run(0);

        assertNull(inAppState("i1"));
        assertNull(bannerState("b1"));
        // Both the logic maps and the managers' data maps end up empty.
        assertTrue(sdk.component().notifyManager.get().inAppManager.inAppData.isEmpty());
        assertTrue(sdk.component().notifyManager.get().bannerManager.bannerData.isEmpty());
    }
}
