package ru.pelraro.lanrabex.requests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import ru.pelraro.lanrabex.api.Utils;
import ru.pelraro.notify.core.requests.ApiRequestParams;

@RunWith(RobolectricTestRunner.class)
public class FetchRequestsTest {
    private final LoopbackSdk sdk = new LoopbackSdk();

    @After
    public void tearDown() {
        sdk.stop();
    }

    @Test
    public void inAppAndBannerFetchesAreSignedAndCarryTheCurrentItems() throws Exception {
        sdk.start();
        NotifyRequestFactory factory = sdk.component.requestFactory.get();
        String secret = sdk.component.apiSettings.get().getInstanceSecret();

        assertTrue(factory.createInAppRequest(Collections.singletonList(new RequestTimestamp("i1", 10L))).execute().isOk());
        assertTrue(factory.createBannerRequest(Collections.singletonList(new RequestTimestamp("b1", 20L))).execute().isOk());

        String inApp = "/api/instance/" + sdk.instanceId() + "/inapp";
        LoopbackSdk.Seen seen = sdk.awaitRequest(inApp);
        assertEquals(inApp + "?signature=" + Utils.getSignature(inApp, new ApiRequestParams(), secret), seen.uri);
        assertEquals("[{\"id\":\"i1\",\"ts\":10}]", new JSONObject(seen.body).getJSONArray("current_inapps").toString());

        String banner = "/api/instance/" + sdk.instanceId() + "/banner";
        seen = sdk.awaitRequest(banner);
        assertEquals(banner + "?signature=" + Utils.getSignature(banner, new ApiRequestParams(), secret), seen.uri);
        assertEquals("[{\"id\":\"b1\",\"ts\":20}]", new JSONObject(seen.body).getJSONArray("current_banners").toString());
    }
}
