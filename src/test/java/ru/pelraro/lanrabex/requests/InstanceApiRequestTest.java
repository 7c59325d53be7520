/*
 * Tests the instance request: the PUT body the SDK builds from device and SDK data, and how the
 * server's config is read into an InstanceApiResponse. A second test enables debug mode and blanks
 * five debug params. It shows that blanked params fall back to the live values while a non-empty
 * one replaces its value.
 */
package ru.pelraro.lanrabex.requests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.pelraro.lanrabex.api.NotificationFactory;
import ru.pelraro.lanrabex.requests.response.InstanceApiResponse;
import ru.pelraro.lanrabex.testing.SdkProcess;

@RunWith(RobolectricTestRunner.class)
public class InstanceApiRequestTest {
    @Rule
    public final SdkProcess sdk = new SdkProcess();

    @Test
    public void instanceIsPutWithDeviceDataAndItsConfigIsRead() throws Exception {
        sdk.startApi();
        // The pattern matches only /api/instance/<id> with no further segment, so event or in-app
        // paths still get a plain OK. It is set after startApi, so the start's own instance
        // request got plain OK.
        sdk.answers.put("/api/instance/[^/]+", "{\"status\":\"OK\",\"server_time\":1700000000000,\"config\":{\"update_timeout\":3600,"
                + "\"upload_events\":1,\"use_aggregation\":0,\"max_events_per_upload\":300,"
                + "\"events_split_interval\":3600000,\"use_banner\":1,\"inapp_fetch_timeout\":60}}");
        // Clearing drops the start's requests, so the awaited PUT is the one executed below.
        sdk.requests.clear();

        InstanceApiResponse response = (InstanceApiResponse) sdk.component().requestFactory.get().createInstanceRequest().execute();

        SdkProcess.Request seen = sdk.awaitRequest(null, "/api/instance/" + sdk.instanceId(), "");
        assertEquals("PUT", seen.method);
        JSONObject body = new JSONObject(seen.body);
        assertEquals("android", body.getString("platform"));
        assertEquals("0.2.6", body.getString("notify_sdk_version"));
        assertEquals("signature", body.getJSONArray("capabilities").getString(0));
        // A fresh process sends last_user_id as an empty string, not null.
        assertEquals("", body.getString("last_user_id"));
        assertTrue(body.has("os_version") && body.has("application_version") && body.has("device_model")
                && body.has("timezone") && body.has("locale") && body.has("language"));

        assertTrue(response.isOk());
        assertEquals(Long.valueOf(3600), response.getUpdateTimeout());
        // Config flags of 1 and 0 map to Boolean.TRUE and FALSE. The durations and the limit pass
        // through as numbers.
        assertEquals(Boolean.TRUE, response.uploadEvents());
        assertEquals(Boolean.FALSE, response.useAggregation());
        assertEquals(Integer.valueOf(300), response.getMaxEventsPerUpload());
        assertEquals(Long.valueOf(3600000), response.getEventsSplitInterval());
        assertEquals(Boolean.TRUE, response.useBanner());
        assertEquals(Long.valueOf(60), response.getInAppFetchTimeout());
        // use_inapp was absent from the answer, so the getter gives null rather than false.
        assertEquals(null, response.useInApp());
    }

    @Test
    public void debugParamsLeftEmptyOnTheDebugScreenSendTheLiveValues() throws Exception {
        // Debug mode's answer turns in-apps, banners and permanent events on. Unlike startApi, it
        // does not call NotificationFactory.get, which happens on the next line.
        sdk.startDebugMode();
        NotificationFactory.get(sdk.context);
        for (String name : new String[]{"application", "language", "platform", "os_version", "timezone"}) {
            // All five params are emptied first; only os_version then gets a value.
            NotificationFactory.setDebugParam(name, "");
        }
        NotificationFactory.setDebugParam("os_version", "99");
        sdk.requests.clear();

        sdk.component().requestFactory.get().createInstanceRequest().execute();

        JSONObject body = new JSONObject(sdk.awaitRequest("PUT", "/api/instance/" + sdk.instanceId(), "").body);
        // application comes from the manifest metadata's application name, notify; language and
        // timezone come from the device.
        assertEquals("notify", body.getString("application"));
        assertEquals("android", body.getString("platform"));
        assertEquals("99", body.getString("os_version"));
        assertTrue(body.getString("language").length() > 0 && body.getString("timezone").length() > 0);
    }
}
