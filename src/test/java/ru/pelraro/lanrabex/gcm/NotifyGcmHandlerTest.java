/*
 * Feeds push payloads straight into GcmProcessService.processMessage and checks what the SDK makes
 * of them. The API is started, three bus message types are recorded, and a task-scheduler listener
 * collects every PushStatus value. Each delivery is followed by sdk.run(0) so that queued work
 * finishes before the next check. Valid ping, fetch_content, notification, inapp and banner
 * payloads go first. Then come a repeated ping, an expired notification and a ping for another
 * instance, each of which must be dropped with its own status value.
 */
package ru.pelraro.lanrabex.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Message;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.lanrabex.testing.SdkProcess;
import ru.pelraro.notify.core.gcm.GcmProcessService;
import ru.pelraro.notify.core.utils.components.BusMessageType;
import ru.pelraro.notify.core.utils.components.MessageBusUtils;

@RunWith(RobolectricTestRunner.class)
public class NotifyGcmHandlerTest {
    /**
     * One hour in milliseconds, used as every payload's ttl and to date the expired push.
     */
    private static final long HOUR = 3600000L;
    @Rule
    public final SdkProcess sdk = new SdkProcess();
    /**
     * PushStatus values in arrival order.
     */
    private final List<String> pushStatus = new ArrayList<>();

    @Test
    public void payloadsBecomeMessagesAndDuplicateExpiredAndForeignOnesAreDropped() throws Exception {
        sdk.startApi();
        sdk.record(BusMessageType.NOTIFY_GCM_HANDLER_MESSAGE_RECEIVED, BusMessageType.NOTIFY_API_SETTINGS_UPDATE_NOW,
                BusMessageType.NOTIFY_INAPP_FETCH_DATA);
        sdk.component().taskScheduler.get().addListener(Collections.singletonList("PushStatus"),
                (name, value, timestamp) -> pushStatus.add(value));
        long now = System.currentTimeMillis();

        // Drops whatever startApi produced, so the counts below start at zero.
        sdk.recorded.clear();
        push("ping", "{\"push_id\":\"ping1\"}", now, null);
        // A ping asks for a settings update right away.
        assertEquals(1, sdk.recorded(BusMessageType.NOTIFY_API_SETTINGS_UPDATE_NOW).size());
        push("fetch_content", "{\"push_id\":\"fetch1\"}", now, null);
        // fetch_content starts an in-app fetch.
        assertEquals(1, sdk.recorded(BusMessageType.NOTIFY_INAPP_FETCH_DATA).size());
        Map<String, String> notification = payload("notification", "{\"push_id\":\"n1\"}", now, null);
        // push_status_required makes the SDK report delivery of n1, checked at the end against
        // /pushstatus.
        notification.put("push_status_required", "1");
        notification.put("notification", "{\"toast\":{\"landing\":\"l1\",\"title\":\"T\",\"content\":\"C\"},"
                + "\"landing\":{\"l1\":{\"type\":\"dismiss\"}}}");
        deliver(notification);
        Map<String, String> inapp = payload("inapp", "{\"push_id\":\"p2\",\"message_id\":\"m2\"}", now, null);
        inapp.put("inapp", "{\"show_count_limit\":2,\"inapp_landing\":\"l1\",\"landing\":{\"l1\":{\"type\":\"dismiss\"}},"
                + "\"trigger_events\":[{\"name\":\"Open\"}],\"trigger_mode\":\"any\"}");
        deliver(inapp);
        Map<String, String> banner = payload("banner", "{\"push_id\":\"p3\",\"message_id\":\"b3\"}", now, null);
        banner.put("banner", "{\"icons\":[{\"icon_url\":\"" + sdk.url("/img/b3") + "\",\"landingId\":\"l1\"}],"
                + "\"landings\":{\"l1\":{\"type\":\"dismiss\"}},\"timestamp\":5}");
        deliver(banner);

        // Same push id ping1 again, which must yield Duplicate.
        push("ping", "{\"push_id\":\"ping1\"}", now, null);
        // Issued two hours ago with a one-hour ttl, which must yield TtlExpired.
        push("notification", "{\"push_id\":\"old\"}", now - 2 * HOUR, null);
        // A different instance id, which must yield InstanceNotMatched.
        push("ping", "{\"push_id\":\"foreign\"}", now, "another-instance");

        // Only the first ping1 produces PingReceived.
        assertEquals(pushStatus.toString(), 1, Collections.frequency(pushStatus, "PingReceived"));
        List<Message> received = sdk.recorded(BusMessageType.NOTIFY_GCM_HANDLER_MESSAGE_RECEIVED);
        // Exactly three messages reach the bus, in order: notification, inapp and banner.
        assertEquals(3, received.size());
        NotifyGcmMessage first = MessageBusUtils.getArg(received.get(0), NotifyGcmMessage.class);
        assertEquals("n1", first.getMessageId());
        assertEquals("T", first.getNotification().getToast().title);
        NotifyGcmMessage second = MessageBusUtils.getArg(received.get(1), NotifyGcmMessage.class);
        assertEquals("m2", second.getMessageId());
        assertEquals(Integer.valueOf(2), second.getInapp().getShowCountLimit());
        assertEquals("Open", second.getInapp().getTriggerEvents().get(0).getName());
        NotifyGcmMessage third = MessageBusUtils.getArg(received.get(2), NotifyGcmMessage.class);
        assertEquals("b3", third.getMessageId());
        assertEquals("l1", third.getBanner().getIcons()[0].getLandingId());

        assertTrue(pushStatus.toString(), pushStatus.contains("Duplicate"));
        assertTrue(pushStatus.toString(), pushStatus.contains("TtlExpired"));
        assertTrue(pushStatus.toString(), pushStatus.contains("InstanceNotMatched"));

        SdkProcess.Request status = sdk.awaitRequest(null, "/api/instance/" + sdk.instanceId() + "/pushstatus", "");
        JSONObject body = new JSONObject(status.body);
        // n1 was the one payload that asked for a status report, so its push id is in the report.
        assertEquals("Delivered", body.getString("status"));
        assertEquals("n1", body.getJSONObject("metadata").getString("push_id"));
    }

    /**
     * Builds the string map that a push carries, with a fixed source and ttl, and adds instance_id
     * only when one is given.
     */
    private Map<String, String> payload(String type, String metadata, long issued, String instanceId) {
        Map<String, String> data = new HashMap<>();
        data.put("source", "lanrabex");
        data.put("type", type);
        data.put("metadata", metadata);
        data.put("issue_time", String.valueOf(issued));
        data.put("ttl", String.valueOf(HOUR));
        if (instanceId != null) {
            data.put("instance_id", instanceId);
        }
        return data;
    }

    private void push(String type, String metadata, long issued, String instanceId) {
        deliver(payload(type, metadata, issued, instanceId));
    }

    private void deliver(Map<String, String> data) {
        // The server id from the resource params is passed along with the payload.
        GcmProcessService.processMessage(sdk.context, sdk.component().resourceParams.get().getServerId(), data);
        sdk.run(0);
    }
}
