/*
 * Checks that the in-app and banner fetch requests from the request factory are signed and carry
 * the items the app already has. Each request is executed against the loopback host, which answers
 * an OK status. The recorded request is then compared with a signature rebuilt from the path,
 * empty params and the instance secret. Its JSON body must list the given RequestTimestamp items
 * as id/ts pairs.
 */
package ru.pelraro.lanrabex.requests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import ru.pelraro.lanrabex.api.Utils;
import ru.pelraro.lanrabex.testing.SdkProcess;
import ru.pelraro.notify.core.requests.ApiRequestParams;

@RunWith(RobolectricTestRunner.class)
public class FetchRequestsTest {
    @Rule
    public final SdkProcess sdk = new SdkProcess();

    @Test
    public void inAppAndBannerFetchesAreSignedAndCarryTheCurrentItems() throws Exception {
        sdk.startApi();
        NotifyRequestFactory factory = sdk.component().requestFactory.get();
        String secret = sdk.component().apiSettings.get().getInstanceSecret();

        // isOk holds because the host answers {"status":"OK"} for any path without a matching
        // answers entry.
        assertTrue(factory.createInAppRequest(Collections.singletonList(new RequestTimestamp("i1", 10L))).execute().isOk());
        assertTrue(factory.createBannerRequest(Collections.singletonList(new RequestTimestamp("b1", 20L))).execute().isOk());

        String inApp = "/api/instance/" + sdk.instanceId() + "/inapp";
        // A null method matches any method, and an empty bodyPart matches any body.
        SdkProcess.Request seen = sdk.awaitRequest(null, inApp, "");
        // The query is compared whole, so the signature must be its only parameter; seen.query is
        // already URL-decoded.
        assertEquals(inApp + "?signature=" + Utils.getSignature(inApp, new ApiRequestParams(), secret), seen.path + "?" + seen.query);
        // RequestTimestamp("i1", 10L) is written as {"id":"i1","ts":10}.
        assertEquals("[{\"id\":\"i1\",\"ts\":10}]", new JSONObject(seen.body).getJSONArray("current_inapps").toString());

        String banner = "/api/instance/" + sdk.instanceId() + "/banner";
        seen = sdk.awaitRequest(null, banner, "");
        assertEquals(banner + "?signature=" + Utils.getSignature(banner, new ApiRequestParams(), secret), seen.path + "?" + seen.query);
        assertEquals("[{\"id\":\"b1\",\"ts\":20}]", new JSONObject(seen.body).getJSONArray("current_banners").toString());
    }
}
