/*
 * Robolectric tests that drive the SDK's debug screens against the test server run by the
 * SdkProcess rule, after debug mode is started for each test. The in-app and banner tests follow
 * one sequence. They seed the server's answer for the fetch path, register the instance with a
 * user and click the screen's fetch button. They wait for the fetch request, then click the
 * storage button until the JSON viewer intent carries the seeded message id. The list, item-detail
 * and banner-view checks rely on that stored message, while the JSON viewer test needs no server.
 */
package ru.pelraro.lanrabex.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.pelraro.lanrabex.api.NotificationFactory;
import ru.pelraro.lanrabex.debug.banner.BannerWorldActivity;
import ru.pelraro.lanrabex.debug.common.ItemDebugActivity;
import ru.pelraro.lanrabex.debug.common.ItemListDebugActivity;
import ru.pelraro.lanrabex.debug.common.JsonViewerActivity;
import ru.pelraro.lanrabex.debug.inapp.InAppWorldActivity;
import ru.pelraro.lanrabex.testing.SdkProcess;
import ru.pelraro.lanrabex.ui.views.NotifyBannerView;
import ru.pelraro.notify.core.utils.components.BusMessageType;

/** The SDK's classes are instrumented so that they read the same clock as Android's. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"app.notify", "ru.pelraro"})
public class DebugWorldsTest {

    // In-app fixture whose %d takes the issue time: it shows at most once, lands on the dismiss
    // landing l1 and fires on the single DebugTrigger event. Its id debug-inapp-1 must match the
    // storage waits below.
    private static final String IN_APP = "{\"metadata\":{\"push_id\":\"debug-inapp-1\",\"message_id\":\"debug-inapp-1\"},"
            + "\"issue_time\":%d,\"type\":\"inapp\",\"inapp\":{\"show_count_limit\":1,\"max_track_time\":86400,"
            + "\"track_single_session\":0,\"landing\":{\"l1\":{\"type\":\"dismiss\"}},\"timestamp\":1,\"min_show_timeout\":0,"
            + "\"show_count_period\":0,\"no_check_before_showing\":true,\"inapp_landing\":\"l1\","
            + "\"trigger_events\":[{\"name\":\"DebugTrigger\",\"timeout\":0}],\"trigger_mode\":\"all\"}}";
    // Banner fixture: %d takes the issue time and %s the server's base URL, so the icon is fetched
    // from the test server at img/icon.png.
    private static final String BANNER = "{\"metadata\":{\"push_id\":\"debug-banner-1\",\"message_id\":\"debug-banner-1\"},"
            + "\"issue_time\":%d,\"type\":\"banner\",\"banner\":{\"icons\":[{\"icon_url\":\"%simg/icon.png\","
            + "\"landingId\":\"l1\",\"open_actions\":[]}],\"landings\":{\"l1\":{\"type\":\"dismiss\"}},\"timestamp\":1}}";

    // Each test gets a fresh SDK process with its own server, context and instance id.
    @Rule
    public final SdkProcess sdk = new SdkProcess();

    @Before
    public void startSdk() throws Exception {
        sdk.startDebugMode();
    }

    @Test
    public void inAppWorldFiresAnEventFromThePicker() {
        // setup() runs create, start and resume, so the layout and its buttons exist before
        // clicking.
        InAppWorldActivity activity = Robolectric.buildActivity(InAppWorldActivity.class).setup().get();
        activity.findViewById(R.id.fireEvent).performClick();
        // The picker is a DialogFragment, and running the pending transactions makes it findable
        // by tag before its dialog is read.
        activity.getSupportFragmentManager().executePendingTransactions();
        AlertDialog picker = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("EventsDebugDialog")).getDialog();
        // The first event name is read from the list, so the toast check does not depend on which
        // events the picker lists.
        String event = (String) picker.getListView().getItemAtPosition(0);
        picker.getListView().performItemClick(null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The toast is posted to the main looper, and idling runs it before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Fire event " + event, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void inAppWorldFetchesShowsTheStorageAndListsTheInApps() {
        // fetchInApps already returns only once the storage shows debug-inapp-1.
        InAppWorldActivity activity = fetchInApps();
        // A second storage read, this time also checking that the intent targets the JSON viewer.
        Intent json = storageJson(activity, R.id.showInAppsStorage, "debug-inapp-1");
        assertEquals(JsonViewerActivity.class.getName(), json.getComponent().getClassName());
        activity.findViewById(R.id.showInApps).performClick();
        assertList(shadowOf(activity).getNextStartedActivity(), "inapp");
    }

    @Test
    public void bannerWorldFetchesShowsTheStorageListsAndDisplaysABanner() {
        // The answer is matched by a path regex ending in /banner and uses the current time as the
        // issue time.
        sdk.answers.put(".*/banner", "{\"status\":\"OK\",\"banner_messages\":["
                + String.format(BANNER, System.currentTimeMillis(), sdk.url("/")) + "]}");
        registerInstance();
        BannerWorldActivity activity = Robolectric.buildActivity(BannerWorldActivity.class).setup().get();
        activity.findViewById(R.id.fetchBanners).performClick();
        // Waits until the server has seen this instance's banner fetch.
        sdk.awaitRequest(null, "/api/instance/" + sdk.instanceId() + "/banner", "");
        storageJson(activity, R.id.showBannersStorage, "debug-banner-1");
        activity.findViewById(R.id.showBanners).performClick();
        assertList(shadowOf(activity).getNextStartedActivity(), "banner");

        // the banner shows once its icon is in; until then a click finds no banner to show
        NotifyBannerView banner = activity.findViewById(R.id.bannerView);
        // One-element array so the lambda can count its polls.
        int[] polls = new int[1];
        sdk.await("the banner", () -> {
            if (banner.imageView.getDrawable() != null && banner.imageView.getVisibility() == View.VISIBLE) {
                return true;
            }
            // Clicks display on poll 0 and then every 20th poll (20, 40, …), so the icon has time
            // to load between clicks.
            if (polls[0]++ % 20 == 0) {
                activity.findViewById(R.id.displayBanner).performClick();
            }
            return false;
        });
    }

    @Test
    public void itemListOpensTheItemDetailWithTheLogicState() {
        // Puts an in-app in storage so the in-app list has at least one row.
        fetchInApps();
        ItemListDebugActivity list = Robolectric.buildActivity(ItemListDebugActivity.class,
                new Intent().putExtra("item_type", "inapp")).setup().get();
        ListView items = list.findViewById(R.id.list);
        assertTrue(items.getCount() > 0);
        // The key is the row text up to its first space, and the detail screen must show the same
        // id.
        String key = items.getItemAtPosition(0).toString().split(" ")[0];
        items.performItemClick(null, 0, 0);

        // The detail screen is built from the intent that the list click started.
        ItemDebugActivity item = Robolectric.buildActivity(ItemDebugActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        assertEquals(key, ((TextView) item.findViewById(R.id.itemId)).getText().toString());
        // The state line must be "State: " followed by one non-blank token.
        assertTrue(((TextView) item.findViewById(R.id.stateCurrent)).getText().toString().matches("State: \\S+"));
    }

    @Test
    public void jsonViewerShowsATreeOrSaysThereIsNoJson() {
        JsonViewerActivity viewer = Robolectric.buildActivity(JsonViewerActivity.class,
                new Intent().putExtra("json", "{\"a\":1,\"b\":{\"c\":[2]}}")).setup().get();
        // For {"a":1,"b":{"c":[2]}} the root gets two children: the object b first, as an
        // expandable view, then the leaf "a=1".
        LinearLayout root = viewer.findViewById(R.id.root_layout);
        assertEquals(2, root.getChildCount());
        View object = root.getChildAt(0);
        assertEquals("b", ((TextView) object.findViewById(R.id.json_title)).getText().toString());
        assertEquals("a=1", ((TextView) root.getChildAt(1)).getText().toString());
        // After one click on show_full, the content of b is hidden.
        object.findViewById(R.id.show_full).performClick();
        assertEquals(View.GONE, object.findViewById(R.id.json_content).getVisibility());

        // An empty json extra yields the single text "Json not found".
        JsonViewerActivity empty = Robolectric.buildActivity(JsonViewerActivity.class,
                new Intent().putExtra("json", "")).setup().get();
        root = empty.findViewById(R.id.root_layout);
        assertEquals("Json not found", ((TextView) root.getChildAt(0)).getText().toString());
    }

    /** Logs a user in and has the SDK register the instance now: in-apps and banners need both. */
    private void registerInstance() {
        // Posting the settings-update message makes registration happen now, and the PUT of the
        // instance is awaited so later fetches find it registered.
        NotificationFactory.get(sdk.context).setUserId("debug-user", true);
        sdk.post(BusMessageType.NOTIFY_API_SETTINGS_UPDATE_NOW);
        sdk.awaitRequest("PUT", "/api/instance/" + sdk.instanceId(), "");
    }

    // Seeds the in-app answer, registers, opens the in-app screen, fetches, and waits until
    // storage holds the message, then returns the activity for further clicks.
    private InAppWorldActivity fetchInApps() {
        sdk.answers.put(".*/inapp", "{\"status\":\"OK\",\"inapp_messages\":["
                + String.format(IN_APP, System.currentTimeMillis()) + "]}");
        registerInstance();
        InAppWorldActivity activity = Robolectric.buildActivity(InAppWorldActivity.class).setup().get();
        activity.findViewById(R.id.inAppFetch).performClick();
        sdk.awaitRequest(null, "/api/instance/" + sdk.instanceId() + "/inapp", "");
        storageJson(activity, R.id.showInAppsStorage, "debug-inapp-1");
        return activity;
    }

    /** Shows the storage until it holds the message, and returns the viewer's intent. */
    private Intent storageJson(Activity activity, int button, String messageId) {
        Intent[] found = new Intent[1];
        sdk.await(messageId + " in the storage", () -> {
            Intent intent;
            // Drains every intent started since the last poll and keeps one that mentions the
            // message, so stale storage views without it are passed over.
            while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
                if (intent.getStringExtra("json").contains(messageId)) {
                    found[0] = intent;
                }
            }
            if (found[0] != null) {
                return true;
            }
            // The message is not stored yet, so storage is asked for again and the next poll reads
            // the new intent.
            activity.findViewById(button).performClick();
            return false;
        });
        return found[0];
    }

    // Checks that the intent opens the item list for the given item type.
    private static void assertList(Intent intent, String itemType) {
        assertNotNull(intent);
        assertEquals(ItemListDebugActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(itemType, intent.getStringExtra("item_type"));
    }
}
