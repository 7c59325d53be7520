/*
 * Checks that each push platform's service hands its messages to the handler registered with
 * PlatformInternalFactory. getMessageHandler throws IllegalStateException until register is
 * called, and each service then passes on the data map and the sender id taken from "from"; the
 * Firebase test also checks the service as context and its new token. The static handler is reset
 * by reflection before each test, so no test sees a handler left by another. RecordingHandler
 * keeps only the values of the last call.
 */
package ru.pelraro.lanrabex.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Bundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PlatformMessageServicesTest {

    private final RecordingHandler handler = new RecordingHandler();

    @Before
    public void resetHandler() throws Exception {
        // messageHandler is static, so setting it to null undoes a register from an earlier test
        // in the same JVM.
        Field field = PlatformInternalFactory.class.getDeclaredField("messageHandler");
        field.setAccessible(true);
        field.set(null, null);
    }

    @Test
    public void getMessageHandlerBeforeRegisterThrows() {
        try {
            PlatformInternalFactory.getMessageHandler();
            fail("no handler was registered");
        } catch (IllegalStateException expected) {
        }
        PlatformInternalFactory.register(handler);
        assertSame(handler, PlatformInternalFactory.getMessageHandler());
    }

    @Test
    public void firebaseServiceHandsOnDataAndSender() {
        PlatformInternalFactory.register(handler);
        Bundle bundle = new Bundle();
        // from becomes the sender id and is left out of the data, as the exact-map assertion below
        // shows.
        bundle.putString("from", "1234567");
        bundle.putString("lanrabex", "{\"id\":\"m1\"}");
        GcmMessageHandlerService service = Robolectric.setupService(GcmMessageHandlerService.class);

        service.onMessageReceived(new com.google.firebase.messaging.RemoteMessage(bundle));
        service.onNewToken("fcm-token");

        // The service itself is the Context handed on.
        assertSame(service, handler.context);
        assertEquals("1234567", handler.senderId);
        assertEquals(Collections.singletonMap("lanrabex", "{\"id\":\"m1\"}"), handler.data);
        assertEquals("fcm-token", handler.token);
    }

    @Test
    public void huaweiServiceHandsOnDataAndSender() {
        PlatformInternalFactory.register(handler);
        Bundle bundle = new Bundle();
        bundle.putString("from", "hms-sender");
        bundle.putString("lanrabex", "{}");
        HcmMessageHandlerService service = Robolectric.setupService(HcmMessageHandlerService.class);

        service.onMessageReceived(new com.huawei.hms.push.RemoteMessage(bundle));

        assertEquals("hms-sender", handler.senderId);
        assertEquals(Collections.singletonMap("lanrabex", "{}"), handler.data);
    }

    @Test
    public void ruStoreServiceFlattensItsDataJson() {
        PlatformInternalFactory.register(handler);
        RuStoreMessageHandlerService service = Robolectric.setupService(RuStoreMessageHandlerService.class);

        // This service has no sender; its single data entry holds a JSON object whose fields
        // become separate entries, nested objects staying as JSON text and a JSON null becoming
        // the string "null".
        service.onMessageReceived(new ru.rustore.sdk.pushclient.messaging.model.RemoteMessage(
                Collections.singletonMap("data", "{\"id\":\"m2\",\"inner\":{\"a\":1},\"none\":null}")));

        assertNull(handler.senderId);
        Map<String, String> expected = new HashMap<>();
        expected.put("id", "m2");
        expected.put("inner", "{\"a\":1}");
        expected.put("none", "null");
        assertEquals(expected, handler.data);

        // Cleared so the next assertion shows whether anything was delivered.
        handler.data = null;
        service.onMessageReceived(new ru.rustore.sdk.pushclient.messaging.model.RemoteMessage(
                Collections.singletonMap("other", "x")));
        assertNull("a message without data is dropped", handler.data);
    }

    /**
     * Stores the arguments of the last call to each method; the fields are package-private so the
     * assertions read them directly.
     */
    private static class RecordingHandler implements PlatformMessageHandler {
        Context context;
        String senderId;
        Map<String, String> data;
        String token;

        @Override
        public void onMessageReceived(Context context, String senderId, Map<String, String> data) {
            this.context = context;
            this.senderId = senderId;
            this.data = data;
        }

        @Override
        public void onNewToken(Context context, String token) {
            this.token = token;
        }
    }
}
