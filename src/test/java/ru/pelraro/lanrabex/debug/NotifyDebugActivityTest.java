/*
 * Robolectric tests of the debug settings screen and its options menu. Before each test the rule
 * starts debug mode and the screen is opened. One view holder is created from the settings adapter
 * so that a test can bind any row by position and work its value field. Menu actions go through
 * select, which calls onOptionsItemSelected with a fake item. Their effects are read from started
 * intents, toasts, dialogs, bus messages recorded by the rule and requests seen by the test
 * server. Results that arrive later are polled with sdk.await.
 */
package ru.pelraro.lanrabex.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.Set;

import ru.pelraro.lanrabex.api.NotificationFactory;
import ru.pelraro.lanrabex.testing.SdkProcess;
import ru.pelraro.notify.core.utils.components.BusMessageType;

@RunWith(RobolectricTestRunner.class)
public class NotifyDebugActivityTest {

    @Rule
    public final SdkProcess sdk = new SdkProcess();
    private NotifyDebugActivity activity;
    /**
     * The settings list's adapter, whose row positions the tests rely on.
     */
    private DebugSettingsAdapter adapter;
    /**
     * One holder, rebound by each test that binds a row.
     */
    private DebugParamViewHolder holder;

    @Before
    public void openScreen() throws Exception {
        sdk.startDebugMode();
        activity = Robolectric.buildActivity(NotifyDebugActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.settingsView);
        adapter = (DebugSettingsAdapter) list.getAdapter();
        // The holder is made directly with view type 0, so binding a row does not depend on the
        // RecyclerView laying out its children.
        holder = adapter.onCreateViewHolder(list, 0);
    }

    @Test
    public void opensListsTheParamsAndEditingOneSetsIt() {
        // 36 parameter rows, a number that changes whenever a debug param is added or removed.
        assertEquals(36, adapter.getItemCount());
        // The apiHost view shows the SDK's printable version.
        assertEquals(NotificationFactory.getPrintableVersion(), ((TextView) activity.findViewById(R.id.apiHost)).getText().toString());
        // Row 2 is the language parameter.
        adapter.onBindViewHolder(holder, 2);
        assertEquals("language", ((TextView) holder.itemView.findViewById(R.id.name)).getText().toString());
        ((EditText) holder.itemView.findViewById(R.id.value)).setText("fr");
        assertEquals("fr", NotificationFactory.getDebugParam("language"));
        // the ping on open reaches the server and its OK answer is shown
        sdk.await("the OK toast", () -> "OK".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void timeRowPickerSetsNowPlusTheInterval() {
        // Row 7 is last_user_login_time, whose value field opens an interval picker.
        adapter.onBindViewHolder(holder, 7);
        long before = System.currentTimeMillis();
        holder.itemView.findViewById(R.id.value).performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        // Entry 31 of the picker is "1 min".
        assertEquals("1 min", picker.getListView().getItemAtPosition(31));
        picker.getListView().performItemClick(null, 31, 31);
        long value = Long.parseLong(NotificationFactory.getDebugParam("last_user_login_time").toString());
        // The stored value must be the click time plus 60000 ms: with before = 1000, it must be at
        // least 61000 and at most the current time plus 60000.
        assertTrue(value >= before + 60000 && value <= System.currentTimeMillis() + 60000);
    }

    @Test
    public void forceRequestAsksForANewToken() {
        // Recording is switched on before the action so the bus message is captured.
        sdk.record(BusMessageType.GCM_REFRESH_TOKEN);
        select(R.id.forceRequest);
        sdk.awaitRecorded(BusMessageType.GCM_REFRESH_TOKEN);
    }

    @Test
    public void infoItemsOpenTheirUrlsAndShareThem() {
        String instanceUrl = sdk.url("/") + "api/instance/" + sdk.instanceId();
        String fullInfoUrl = "http://127.0.0.1/instance_info.html?instance_id=" + sdk.instanceId();
        select(R.id.instanceInfo);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // Only the prefix is checked, since the properties list goes on after application_version.
        assertTrue(intent.getDataString().startsWith(instanceUrl + "?properties=application,application_version,"));
        select(R.id.campaignsInfo);
        assertEquals(instanceUrl + "/calc_campaign/", shadowOf(activity).getNextStartedActivity().getDataString());
        select(R.id.fullInstanceInfo);
        assertEquals(fullInfoUrl, shadowOf(activity).getNextStartedActivity().getDataString());

        // The shared text must carry all three URLs opened above.
        select(R.id.shareInstanceId);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains(fullInfoUrl) && text.contains(instanceUrl + "/calc_campaign/")
                && text.contains(instanceUrl + "?properties="));
    }

    @Test
    public void shareInstanceInfoDumpSharesTheServerAnswer() {
        // This regex matches the instance path with one segment after it, so the dump's request
        // gets this body, and the shared text must end with it.
        sdk.answers.put("/api/instance/[^/]+", "{\"platform\":\"android-from-server\"}");
        select(R.id.shareInstanceInfoDump);
        Intent share = nextStarted();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("{\"platform\":\"android-from-server\"}"));
        // The dump comes from a GET whose query starts with the properties list.
        assertTrue(sdk.awaitRequest("GET", "", "").query.startsWith("properties=application,"));
    }

    @Test
    public void shareEventsDumpSharesTheStoredEventsAsTsv() {
        NotificationFactory.get(sdk.context).collectEvent("DebugDumpEvent", "v1", true);
        String[] text = new String[1];
        sdk.await("the events dump", () -> {
            Intent share;
            // Drains all shares started so far and keeps the text of the last one.
            while ((share = shadowOf(activity).getNextStartedActivity()) != null) {
                text[0] = share.getStringExtra(Intent.EXTRA_TEXT);
            }
            // A TSV row: key DebugDumpEvent, value v1, count 1, then a tab before the remaining
            // columns.
            if (text[0] != null && text[0].contains("\nDebugDumpEvent\tv1\t1\t")) {
                return true;
            }
            // The event may not be stored yet, so a fresh dump is asked for on each poll.
            select(R.id.shareEventsDump);
            return false;
        });
        assertTrue(text[0].contains("key\tvalue\tcount\tmax\tmin\tsum\ttimestamp\n"));
    }

    @Test
    public void sendCustomEventRefusesAnEmptyName() {
        select(R.id.sendCustomEvent);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((CheckBox) dialog.findViewById(R.id.sendimmediatelyCheck)).setChecked(true);
        assertThrows(IllegalArgumentException.class, () -> dialog.findViewById(R.id.sendCustomEventButton).performClick());
        ((EditText) dialog.findViewById(R.id.customEventNameText)).setText("DebugCustomEvent");
        ((EditText) dialog.findViewById(R.id.customEventValueText)).setText("v2");
        dialog.findViewById(R.id.sendCustomEventButton).performClick();

        // Once a name and value are filled in, the send succeeds and a toast confirms the event.
        assertEquals("Event collected: (DebugCustomEvent, v2)", ShadowToast.getTextOfLatestToast());
        // The dialog stays open after a send.
        assertTrue(dialog.isShowing());
        sdk.awaitRequest(null, "/events", "\"DebugCustomEvent\"");
        // No request may carry an event with an empty name from the refused attempt.
        for (SdkProcess.Request request : sdk.requests) {
            assertFalse(request.body, request.body.contains("\"name\":\"\""));
        }
    }

    @Test
    public void setCustomPropertyShowsSuccessAndFailure() {
        setProperty("debug_property", "p1");
        sdk.await("the success toast", () -> "onSuccess".equals(ShadowToast.getTextOfLatestToast()));
        // An empty name and value make the SDK report failure, which arrives as an onFailed toast.
        setProperty("", "");
        sdk.await("the failure toast", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("onFailed: "));
    }

    @Test
    public void generateRandomInstancesRegistersThatManyWithTheirEvents() {
        select(R.id.generateRandomInstances);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.randomInstancesCountText)).setText("2");
        dialog.findViewById(R.id.generateRandomInstancesButton).performClick();
        // Instances are the PUT paths whose body has the test app version and a notify_test_ user
        // id. Events are matched to instances by path.
        sdk.await("2 instances with their events", () -> {
            Set<String> instances = new HashSet<>();
            Set<String> withEvents = new HashSet<>();
            for (SdkProcess.Request request : sdk.requests) {
                // a new instance each, with a random user of the debug API's settings
                if (request.method.equals("PUT") && request.body.contains("notify_test_app_ver_")
                        && request.body.contains("\"last_user_id\":\"notify_test_")) {
                    instances.add(request.path);
                }
                if (request.body.contains("AppFirstLaunch") || request.body.contains("AppOpen")) {
                    // Stripping /events from an event request's path gives its instance path,
                    // tagged "open" or "first", so each instance needs both an AppOpen and an
                    // AppFirstLaunch request.
                    withEvents.add(request.path.replace("/events", "") + (request.body.contains("AppOpen") ? " open" : " first"));
                }
            }
            for (String instance : instances) {
                if (!withEvents.contains(instance + " open") || !withEvents.contains(instance + " first")) {
                    return false;
                }
            }
            // Passes only with exactly two such instances, each with both events.
            return instances.size() == 2;
        });
    }

    @Test
    public void sendPushNeedsAnIdAndReachesTheServer() {
        select(R.id.sendPush);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText messageId = dialog.findViewById(R.id.messageId);
        // An empty id sets an error on the field and keeps the dialog open.
        messageId.setText("");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Can not be null!", messageId.getError().toString());
        assertTrue(dialog.isShowing());

        messageId.setText("debug-message-1");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // With an id the dialog closes, and the send_push request carries the message id, instance
        // id and a signature in its query.
        assertFalse(dialog.isShowing());
        String query = sdk.awaitRequest(null, "/api/send_push", "").query;
        assertTrue(query, query.contains("message_id=debug-message-1") && query.contains("instance_id=" + sdk.instanceId())
                && query.contains("signature="));
    }

    private void select(int itemId) {
        // The activity must report that it handled the item.
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(itemId)));
    }

    private Intent nextStarted() {
        Intent[] intent = new Intent[1];
        // Polls until some activity has been started, and returns its intent.
        sdk.await("the started activity", () -> (intent[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return intent[0];
    }

    /**
     * Fills the custom-property dialog and submits it. The dialog must close whatever the name and
     * value are, since success or failure shows later as a toast.
     */
    private void setProperty(String name, String value) {
        select(R.id.setCustomUserProperty);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.customPropertyNameText)).setText(name);
        ((EditText) dialog.findViewById(R.id.customPropertyValueText)).setText(value);
        dialog.findViewById(R.id.setCustomUserPropertyButton).performClick();
        assertFalse(dialog.isShowing());
    }
}
